/*
 * Holds a date default typed as DATE; the one-argument constructor chains to the no-argument one
 * for the type, then stores the date.
 */
package kd.macc.faf.designer.field;

import java.util.Date;

import kd.macc.faf.enums.MultiFuncFieldSelectEnum;

/**
 * 日期类型的默认值
 */
public class DefaultDate extends DefaultField {

    private Date date;

    public DefaultDate() {
        super(MultiFuncFieldSelectEnum.DATE);
    }

    /**
     * @param date 日期
     */
    public DefaultDate(Date date) {
        this();
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
