// Stand-in for the Kingdee Cosmic platform: formats numbers of exported reports.
package kd.bos.entity;

public class NumberFormatProvider {
}
