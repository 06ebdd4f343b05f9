// Stand-in for the Kingdee Cosmic platform: the log of an import.
package kd.bos.entity.plugin;

public class ImportLogger {
}
