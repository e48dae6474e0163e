/*
 * Serializable description of one AS/400 job: names, libraries, CCSID and call stack. It can only
 * be created through builder(). The Builder is an inner class whose setters write straight into
 * the enclosing JobMetadata, and build() returns that same object.
 */
package com.velmemex.mule.as400.api.attributes.jobtrace;

import com.ibm.as400.access.CallStackEntry;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.mule.runtime.extension.api.annotation.param.Parameter;

public class JobMetadata implements Serializable {

  @Parameter
  private String jobName;

  @Parameter
  private String user;

  @Parameter
  private String jobNumber;

  @Parameter
  private String subsystem;

  @Parameter
  private String currentLibrary;

  @Parameter
  private List<String> systemLibraryList;

  @Parameter
  private List<String> userLibraryList;

  @Parameter
  private Integer CCSID;

  @Parameter
  private List<CallStack> callStack;

  /**
   * Private so that instances come only from builder().
   */
  private JobMetadata() {}

  public static JobMetadata.Builder builder() {
    // Each call creates a fresh JobMetadata and binds a new inner Builder to it, so separate
    // builders never share state.
    return new JobMetadata().new Builder();
  }

  public class Builder {

    private Builder() {}

    public Builder jobName(String jobName) {
      // Setters assign the field of the enclosing instance directly; any setter left uncalled
      // leaves its field null.
      JobMetadata.this.jobName = jobName;
      return this;
    }

    public Builder user(String user) {
      JobMetadata.this.user = user;
      return this;
    }

    public Builder jobNumber(String jobNumber) {
      JobMetadata.this.jobNumber = jobNumber;
      return this;
    }

    public Builder subSystem(String subSystem) {
      JobMetadata.this.subsystem = subSystem;
      return this;
    }

    public Builder currentLibrary(String currentLibrary) {
      JobMetadata.this.currentLibrary = currentLibrary;
      return this;
    }

    public Builder systemLibraryList(String[] systemLibraryList) {
      // Wraps the array without copying, so the list is fixed-size and shares that array; passing
      // null throws.
      JobMetadata.this.systemLibraryList = Arrays.asList(systemLibraryList);
      return this;
    }

    public Builder userLibraryList(String[] userLibraryList) {
      JobMetadata.this.userLibraryList = Arrays.asList(userLibraryList);
      return this;
    }

    public Builder CCSID(int CCSID) {
      JobMetadata.this.CCSID = CCSID;
      return this;
    }

    public Builder callStack(CallStackEntry[] callStack) {
      // Converts each CallStackEntry into a CallStack, in array order; a null array throws here.
      JobMetadata.this.callStack = Arrays.stream(callStack).map(callStackEntry -> new CallStack(callStackEntry)).collect(
          Collectors.toList());
      return this;
    }

    public JobMetadata build() {
      // Returns the instance the setters have been filling, not a copy, so setters called after
      // build still change the returned object.
      return JobMetadata.this;
    }
  }
}
