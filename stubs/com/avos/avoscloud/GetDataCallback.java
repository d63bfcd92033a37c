// Stands in for LeanCloud's SDK: called with a file's bytes.
package com.avos.avoscloud;

public abstract class GetDataCallback {
    public abstract void done(byte[] data, AVException e);
}
