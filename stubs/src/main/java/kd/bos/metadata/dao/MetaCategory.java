// Stand-in for the host platform: MetaCategory.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
