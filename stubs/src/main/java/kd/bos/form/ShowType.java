// Stand-in for the Kingdee Cosmic platform: how a shown form is placed.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer
}
