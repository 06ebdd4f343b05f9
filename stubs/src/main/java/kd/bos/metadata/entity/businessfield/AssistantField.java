// Stand-in for the Kingdee Cosmic platform: an assistant-data field in designer metadata.
package kd.bos.metadata.entity.businessfield;

public class AssistantField extends BasedataField {
    private String asstTypeId;

    public AssistantField() {
        setBaseEntityId("bos_assistantdata_detail");
    }

    public String getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }
}
