package com.lantarex.android.environment;

// Boolean environment values on an EnvironmentState object have two valid
// environmental states 0 or 1
public class BooleanEnvironmentState extends EnvironmentState
{
  /**
   * Runs from the EnvironmentState constructor before this class's fields are set, so an override
   * of defaultBoolean must not rely on subclass fields.
   */
  @Override
  protected Object createDefault()
  {
    return defaultBoolean(); // default value
  }

  @Override
  protected void registerValues()
  {
    // Together with the "" entry from the base class, this gives three known inputs: "" yields the
    // default, "0" yields false and "1" yields true.
    addValue("0", false);
    addValue("1", true);
  }

  protected Boolean defaultBoolean()
  {
    return false;
  }
}
