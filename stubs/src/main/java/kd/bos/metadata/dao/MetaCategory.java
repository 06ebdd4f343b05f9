// Stand-in for the Kingdee Cosmic platform: the kinds of designer metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
