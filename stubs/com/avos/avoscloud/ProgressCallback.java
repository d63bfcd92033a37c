// Stands in for LeanCloud's SDK: called with a download's percent.
package com.avos.avoscloud;

public abstract class ProgressCallback {
    public abstract void done(Integer percent);
}
