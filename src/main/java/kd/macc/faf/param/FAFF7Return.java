/*
 * Value object for one picked item: id, number and name. The dimension picker returns it directly,
 * and the member picker returns a JSON list of them.
 */
package kd.macc.faf.param;

/**
 * 选择对话框（维度、维度成员）返回的一个对象：ID、编码、名称
 */
public class FAFF7Return {

    /**
     * All fields are mutable and nullable, so a JSON parser can fill them through the no-arg
     * constructor and setters.
     */
    private Long id;
    private String number;
    private String name;

    /**
     * 供反序列化使用
     */
    public FAFF7Return() {
    }

    /**
     * @param id ID
     * @param number 编码
     * @param name 名称
     */
    public FAFF7Return(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    /**
     * ID
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * 编码
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * 名称
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
