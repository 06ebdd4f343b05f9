// Stand-in for the Kingdee Cosmic platform: the base of operation service plug-ins, named in an operation's metadata.
package kd.bos.entity.plugin;

public abstract class AbstractOperationServicePlugIn {
    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
