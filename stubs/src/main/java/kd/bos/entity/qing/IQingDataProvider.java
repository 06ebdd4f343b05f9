// Stand-in for the Kingdee Cosmic platform: a form plug-in that gives a Qing (light analysis) page its columns and rows.
package kd.bos.entity.qing;

public interface IQingDataProvider {
    QingMeta getMeta(String pageId);

    QingData getData(String pageId, int startRow, int limit);

    default String getSchemaAdditionalTag(String pageId) {
        return null;
    }
}
