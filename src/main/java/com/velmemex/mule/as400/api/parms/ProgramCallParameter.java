package com.velmemex.mule.as400.api.parms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velmemex.mule.as400.api.enums.ProgramCallDataType;
import com.velmemex.mule.as400.api.enums.ProgramCallUsage;

import java.util.List;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * One program call parameter, nested through dataStructureElements for data structures. Jackson
 * leaves the listed properties out, including when the connector logs parameters as JSON.
 */
@Alias("parameter")
@JsonIgnoreProperties({"annotations", "parts","column", "line", "location"})
public class ProgramCallParameter {

  @Parameter
  @Placement(order = 1)
  /**
   * The name of the parameter as defined in the COBOL source,
   * it is irrelevant for the program call
   *
   * Important! Program call parameter name must match with the Data Structures names
   */
  private String parameterName;

  @Parameter
  @Placement(order = 2)
  /**
   * The data type of the parameter.
   *
   * Important! For CHAR or VARCHAR all parameters must be STRING!!
   *
   */
  private ProgramCallDataType dataType;

  @Parameter
  @Placement(order = 3)
  @Optional(defaultValue = "0")
  /**
   * The length of the parameter data, needed for:
   * STRING type and PACKED and ZONED type decimal values
   *
   */
  private Integer length;

  @Parameter
  @Placement(order = 4)
  @Optional(defaultValue = "0")
  /**
   * The size of the fraction digits for a PACKED or ZONED numeric type
   *
   * NOTE! If set only for a standard PIC XX parameter then this should be set as 0
   */
  private Integer decimalPositions;

  @Parameter
  @Placement(order = 5)
  /**
   * IN: From Mule to AS/400, OUT: From AS/400 to Mule
   */
  private ProgramCallUsage usage;

  @Parameter
  @Placement(order = 6)
  @Optional(defaultValue = "1")
  /**
   * The occurence count of the elements, it is used
   * - in case a Data Structure array is passed or returned, this time the array count
   * - in case a standard field array is passed or returned, even if this is not a Data Structure
   * - in case there is just a single element in a Data Structure, even if it is not an array, then the count must be set to 1
   *
   * NOTE! If the XX field inside the Data Structure is declared as PIC X(50) OCCURS 25 TIMES, then this is considered an Array,
   * even if it holds just 1 OCCUR TIME
   * If it is declared as PIC X(50), then this is not an Array, thus the COUNT must be set as 1
   */
  private Integer count;

  // With @NullSafe, the SDK supplies an empty list when the parameter is unset.
  // setDataStructureElements can still store null.
  @Parameter
  @Placement(order = 7)
  @Optional
  @NullSafe
  /**
   * For Data Structure types declare the list of the elements in here recursively
   *
   * NOTE! If it is a standard file declare it as a single parameter
   */
  private List<ProgramCallParameter> dataStructureElements;

  @Parameter
  @Placement(order = 8)
  @Optional
  /**
   * The input value of the parameter to be used for an IN or INOUT parameter
   */
  private Object parmValue;

  @Parameter
  @Placement(order = 9)
  @Optional(defaultValue = "0")
  /**
   * The CCSID for string type parameters
   */
  private Integer ccsid;

  @Parameter
  @Placement(order = 10)
  @Optional(defaultValue = "false")
  /**
   * In case of CCSID is for a DBCS environment then this must be true
   *
   * NOTE! for multibyte languages such as Japanese or Chinese
   */
  private boolean dbcs;

  public boolean isDbcs() {
    return dbcs;
  }

  public void setDbcs(boolean dbcs) {
    this.dbcs = dbcs;
  }

  public Integer getCcsid() { return ccsid; }

  public void setCcsid(Integer ccsid) {
    this.ccsid = ccsid;
  }

  // Stores 1 in place of any count below 1, so 0 or -3 both read as 1 from then on. A null count
  // is returned as null, not defaulted.
  public Integer getCount() {
    if (count != null ){
      if (count < 1){
        count = 1;
      }
    }
    return this.count;
  }

  public List<ProgramCallParameter> getDataStructureElements() {
    return dataStructureElements;
  }

  public String getParameterName() {
    return parameterName;
  }

  public ProgramCallDataType getDataType() {
    return dataType;
  }

  public Integer getLength() {
    return length;
  }

  public Integer getDecimalPositions() {
    return decimalPositions;
  }

  public ProgramCallUsage getUsage() {
    return usage;
  }

  public void setUsage(ProgramCallUsage usage) { this.usage = usage; }


  public void setParameterName(String parameterName) {
    this.parameterName = parameterName;
  }

  public void setDataType(ProgramCallDataType dataType) {
    this.dataType = dataType;
  }

  public void setLength(Integer length) {
    this.length = length;
  }

  public void setDecimalPositions(Integer decimalPositions) {
    this.decimalPositions = decimalPositions;
  }

  public void setCount(Integer count) {
    this.count = count;
  }

  public void setDataStructureElements(List<ProgramCallParameter> dataStructureElements) {
    this.dataStructureElements = dataStructureElements;
  }

  // Stores a single space in place of null, so every caller sees " " and never null, whatever the
  // usage of the parameter.
  public Object getParmValue() {
    if (this.parmValue == null){
      parmValue = " ";
    }
    return this.parmValue;
  }

  public void setParmValue(Object parmValue) {
    this.parmValue = parmValue;
  }
}
