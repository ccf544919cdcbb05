/*
 * A BonusTable carrying a name, a flag and a param fixed at construction; there are no setters,
 * and the no-argument constructor leaves them null and false.
 */
package com.garsanex.android.island.bonus2;

public class ConfiguredBonus extends BonusTable
{
    private String name;
    private boolean flag;
    private String param;

    public ConfiguredBonus() {}
    
    public ConfiguredBonus(String name, boolean flag, String param)
    {
        this.name = name;
        this.flag = flag;
        this.param = param;
    }

    public String getName()
    {
        return name;
    }

    public boolean isFlag()
    {
        return flag;
    }

    public String getParam()
    {
        return param;
    }

}
