/*
 * Declares a class with one private record provider field and no methods.
 */
package com.normeto.playbook.presenter;

public class RecordRoomOperation {
    private RecordDataProvider mRecordProvider;
}
