/*
 * Serializable snapshot of one jt400 CallStackEntry, copied field by field so it can be exposed as
 * a parameter after the call. JobMetadata.Builder.callStack creates one of these for each entry in
 * the array it receives.
 */
package com.velmemex.mule.as400.api.attributes.jobtrace;

import com.ibm.as400.access.CallStackEntry;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.mule.runtime.extension.api.annotation.param.Parameter;

public class CallStack implements Serializable {

  @Parameter
  private Integer MIInstructionNumber;

  @Parameter
  private String activationGroupName;

  @Parameter
  private Long activationGroupNumber;

  @Parameter
  private boolean controlBoundaryActive;

  @Parameter
  private String moduleLibrary;

  @Parameter
  private String moduleName;

  @Parameter
  private String procedureName;

  @Parameter
  private String programASPName;

  @Parameter
  private Integer programASPNumber;

  @Parameter
  private String programName;

  @Parameter
  private Integer requestLevel;

  @Parameter
  private List<String> statementIdentifier;

  @Parameter
  private Long threadID;

  /**
   * Reads every value once, at construction, so later changes to the entry are not reflected. The
   * entry must not be null, or the first getter call throws.
   */
  public CallStack(CallStackEntry callStackEntry){

    this.MIInstructionNumber = callStackEntry.getMIInstructionNumber();
    this.activationGroupName = callStackEntry.getActivationGroupName();
    this.activationGroupNumber = callStackEntry.getActivationGroupNumber();
    this.controlBoundaryActive = callStackEntry.isControlBoundaryActive();
    this.moduleLibrary = callStackEntry.getModuleLibrary();
    this.moduleName =  callStackEntry.getModuleName();
    this.procedureName = callStackEntry.getProcedureName();
    this.programASPName = callStackEntry.getProgramASPName();
    this.programASPNumber = callStackEntry.getProgramASPNumber();
    this.programName = callStackEntry.getProgramName();
    this.requestLevel = callStackEntry.getRequestLevel();
    // Arrays.asList wraps the returned array instead of copying it, so the list is fixed-size and
    // shares that array; a null array makes this line throw.
    this.statementIdentifier = Arrays.asList(callStackEntry.getStatementIdentifier());
    this.threadID = callStackEntry.getThreadID();
  }
}
