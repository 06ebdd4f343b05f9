// Stand-in for the Kingdee Cosmic platform: a button.
package kd.bos.form.control;

public class Button extends Control {
    public Button(String key) {
        super(key);
    }
}
