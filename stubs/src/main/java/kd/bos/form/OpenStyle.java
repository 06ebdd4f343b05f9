// Stand-in for the Kingdee Cosmic platform: where and how a form is shown.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    /**
     * Ignored in this stub, whereas the platform sizes the shown form by it.
     */
    public void setInlineStyleCss(StyleCss styleCss) {
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
