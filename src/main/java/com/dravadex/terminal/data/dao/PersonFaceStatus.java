/*
 * Room fills both fields from the query's personId and hasFace aliases.
 */
package com.dravadex.terminal.data.dao;

/**
 * PersonDao.getFaceStatuses 的查询结果：人员 ID 及其是否已登记人脸。
 */
public class PersonFaceStatus {
    public String personId;
    public boolean hasFace;
}
