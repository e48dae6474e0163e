/*
 * Plain list of protocol kinds, ending with a DEFAULT constant.
 */
package com.velmemex.mule.as400.api.enums;

public enum ProtocolTypes {
    FILE,SMB,HTTP,HTTPS,FTP, S3, CLASSPATH, DEFAULT;
}
