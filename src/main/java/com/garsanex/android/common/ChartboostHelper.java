/*
 * Empty class that declares no fields or methods and has no behaviour.
 */
package com.garsanex.android.common;

public class ChartboostHelper
{
}
