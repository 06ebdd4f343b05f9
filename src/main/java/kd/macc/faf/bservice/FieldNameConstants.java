/*
 * An empty class that declares no constants, fields or methods.
 */
package kd.macc.faf.bservice;

public class FieldNameConstants {
}
