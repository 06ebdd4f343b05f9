// Stand-in for the Kingdee Cosmic platform: the buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo
}
