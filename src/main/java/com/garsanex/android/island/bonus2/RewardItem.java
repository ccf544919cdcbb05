/*
 * A single reward made of a type, a drop name, an amount and a count, with merging rules and a map
 * form whose "m"-prefixed keys the map constructor reads back. For money1, money2 and exp only the
 * amount matters. Blueprint part types use the amount as the part number and the count as the
 * quantity, and the other types add amounts per drop name.
 */
package com.garsanex.android.island.bonus2;

import com.garsanex.android.common.CommonUtils;

import java.util.HashMap;

public class RewardItem {
    private String type;
    private String dropName;
    private int amount;
    private int count;

    /**
     * Leaves dropName null, so canStackWith on a non-currency item built this way throws
     * NullPointerException.
     */
    public RewardItem(String type, int amount){
        setType(type);
        setAmount(amount);
    }
	
	public RewardItem(String type, int amount, String dropName){
        setType(type);
        setAmount(amount);
		setDropName(dropName);
    }
	
	public RewardItem(String type, int amount, String dropName, int count){
        setType(type);
        setAmount(amount);
		setDropName(dropName);
		this.count = count;
    }

    @SuppressWarnings("unchecked")
	public RewardItem(HashMap<String, Object> m){
		
		if (m.containsKey("mType"))
		{
			setType((String)m.get("mType"));	
		}

		if (m.containsKey("mDropName"))
		{
			setDropName((String)m.get("mDropName"));	
		}

		if (m.containsKey("mAmount"))
		{
			setAmount(CommonUtils.toInt(m.get("mAmount")));	
		}

		if (m.containsKey("mCount"))
		{
			setCount(CommonUtils.toInt(m.get("mCount")));	
		}
	}

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getDropName() {
        return dropName;
    }

    public void setDropName(String dropName) {
        this.dropName = dropName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * For example, two blueprint_part items for one name and part 3 stack, while part 3 and part 4
     * do not; other types need an equal type and drop name.
     */
    public boolean canStackWith(RewardItem other) {
        if ((((type.equals("money1")) || (type.equals("money2"))) || type.equals("exp"))
                && type.equals(other.getType())) {
            return true;
        }

        if (type.equals(other.getType()) && dropName.equals(other.getDropName())) {
            if ((type.equals("blueprint_part")) || (type.equals("rand_blueprint_part"))) {
                return amount == other.getAmount();
            }

            return true;
        }

        return false;
    }

    /**
     * Follows the same tests as canStackWith and changes nothing when they fail; for example,
     * resource amounts 5 and 3 merge to 8, while matching blueprint parts add their counts
     * instead.
     */
    public void stackWith(RewardItem other) {
        if ((((type.equals("money1")) || (type.equals("money2"))) || type.equals("exp"))
                && type.equals(other.getType())) {
            amount += other.getAmount();
        } else {
            if (type.equals(other.getType()) && dropName.equals(other.getDropName())) {
                if ((type.equals("blueprint_part")) || (type.equals("rand_blueprint_part"))) {
                    if (amount == other.getAmount()) {
                        count += other.getCount();
                    }
                } else {
                    amount += other.getAmount();
                }
            }
        }
    }
	
	/**
	 * Writes all four keys, including a null dropName, in the shape the map constructor reads
	 * back.
	 */
	public HashMap<String, Object> toMap()
	{
		HashMap<String, Object> params = new HashMap<>();
		
		params.put("mType", type);
		params.put("mDropName", dropName);
		params.put("mAmount", amount);
		params.put("mCount", count);
		
		return params;
	}
}
