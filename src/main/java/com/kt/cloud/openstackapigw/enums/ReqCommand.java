/*
 * Names the three share operations whose outcome is tracked after forwarding.
 */
package com.kt.cloud.openstackapigw.enums;

public enum ReqCommand {
    CREATE_SHARE,
    EXTEND_SHARE,
    DELETE_SHARE
}
