package com.lantarex.android.environment;

// This is an EnvironmentState object for simple string values, and stores it's
// state as a string
public class StringEnvironmentState extends EnvironmentState
{

  /**
   * Stays null until the first setEnvironmentValue; getStringValue then returns the default.
   */
  private String value;

  @Override
  protected Object createDefault()
  {
    return defaultString(); // default value
  }

  /**
   * Every string is taken as is, so no lookup table entries are needed.
   */
  @Override
  protected void registerValues()
  {
  }

  protected String defaultString() {
    return "";
  }

  @Override
  public Object getValue()
  {
    return getStringValue();
  }

  public String getStringValue()
  {
    return value != null ? value : defaultString(); 
  }

  @Override
  public void setEnvironmentValue(String newValue)
  {
    String currentValue = getStringValue();
    value = newValue;
    // Passing null emits null as the new value, while getStringValue afterwards returns the
    // default "".
    valueChanges.emitPair(currentValue, value);
  }
}
