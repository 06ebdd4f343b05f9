// Stand-in for the Kingdee Cosmic platform: the root appearance of a basedata form.
package kd.bos.metadata.form;

public class BasedataFormAp extends FormAp {
}
