// Stand-in for the Kingdee Cosmic platform: the size of a shown form.
package kd.bos.form;

public class StyleCss {
    private String height;
    private String width;

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }
}
