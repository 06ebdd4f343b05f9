// Stand-in for the Kingdee Cosmic platform: the creation time field in designer metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.DateTimeField;

public class CreateDateField extends DateTimeField {
}
