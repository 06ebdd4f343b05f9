// Stand-in for the Kingdee Cosmic platform: an operation's validator; messages it adds make the operation fail.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<String> messages = new ArrayList<>();

    public abstract void validate();

    protected void addMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(message);
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public List<String> getMessages() {
        return messages;
    }
}
