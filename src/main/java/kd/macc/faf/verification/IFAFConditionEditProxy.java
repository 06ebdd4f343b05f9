package kd.macc.faf.verification;

import java.util.EventObject;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;

/**
 * 表达式编辑（faf_expression）插件 FAFConditionEdit 的代理基类
 * <p>
 * 插件按打开参数 PROXY_CLASS 构造代理（代理类需提供入参为 FAFConditionEdit 的构造方法），之后插件的事件都交给代理处理。
 * 代理未重写的事件执行插件的默认处理：先 setIproxy(null) 去掉代理，再调用插件的同名方法；
 * 插件发现没有代理时从 iproxyCopy 恢复代理并执行默认处理（平台表达式编辑的处理）。
 */
public abstract class IFAFConditionEditProxy {

    /**
     * 被代理的表达式编辑插件，由代理类的构造方法赋值
     */
    protected FAFConditionEdit FAFConditionEdit;

    /**
     * 插件初始化时调用（插件构造代理之后、平台初始化之前）
     * 默认不做处理：插件随后自己执行平台的初始化
     */
    void initialize() {
    }

    /**
     * 新建数据后：默认执行插件的默认处理（平台填充表达式，按 entitynumber 设置筛选表格的实体）
     * @param e 事件参数
     */
    public void afterCreateNewData(EventObject e) {
        FAFConditionEdit.setIproxy(null);
        FAFConditionEdit.afterCreateNewData(e);
    }

    /**
     * 绑定数据后：默认执行插件的默认处理（平台的绑定数据处理）
     * @param e 事件参数
     */
    void afterBindData(EventObject e) {
        FAFConditionEdit.setIproxy(null);
        FAFConditionEdit.afterBindData(e);
    }

    /**
     * 点击按钮：默认执行插件的默认处理（平台的按钮处理，异常以错误提示展示）
     * @param evt 事件参数，事件源为被点击的控件
     */
    public void click(EventObject evt) {
        FAFConditionEdit.setIproxy(null);
        FAFConditionEdit.click(evt);
    }

    /**
     * 点击字段树节点：默认执行插件的默认处理（节点标识插入表达式，nonFields 中的节点除外）
     * @param e 树节点事件
     */
    public void treeNodeClick(TreeNodeEvent e) {
        FAFConditionEdit.setIproxy(null);
        FAFConditionEdit.treeNodeClick(e);
    }

    /**
     * 筛选表格中基础资料字段的F7选择前
     * 默认不做处理：插件在没有代理时对此事件不做处理，也不恢复代理，所以这里不去掉代理
     * @param beforeF7SelectEvent 筛选表格F7选择前事件
     */
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeF7SelectEvent) {
    }

    /**
     * 表达式转换（校验）：默认执行插件的默认处理（平台的表达式转换），表达式错误时抛出异常
     * @param expression 表达式
     * @return 转换后的表达式
     */
    public String tranExpression(String expression) {
        FAFConditionEdit.setIproxy(null);
        return FAFConditionEdit.tranExpression(expression);
    }
}
