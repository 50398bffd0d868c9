/*
 * Upgradeable skill entry. levelUp raises level, scales cost and harm by integer percentages,
 * widens the owner's maxCount and may unlock dependent units according to kind. Kind 1 unlocks
 * every dependent when this unit's level becomes exactly 3. Kind 2 unlocks a dependent once any
 * one of its requirements reaches the matching weight. describe and describeUpgrade build display
 * text from soulNeeded, nextHarm and currentCost.
 */
package unnamed;

public class Unit {
	public SkillEffect owner;
	Unit requirements[];
	Unit dependents[];
	byte levelCosts[];
	byte weights[];
	byte counts[];
	public byte rank;
	public byte tier;
	public byte level;
	public byte speed;
	public byte maxLevel;
	public byte damageGrowth;
	public byte costGrowth;
	public String name;
	public String title;
	public short cost;
	public short harm;
	public byte baseCost;
	public byte baseHarm;
	public byte harmGrowth;
	public short baseSoul;
	public short soulGrowth;
	public boolean unlocked;
	public byte slot;
	byte kind;
	public boolean promoted;

	/**
	 * kind is set last from type; it selects how levelUp unlocks dependents.
	 */
	public Unit(int type) {
		baseHarm = 0;
		harmGrowth = 0;
		baseSoul = 0;
		soulGrowth = 0;
		slot = -1;
		kind = 0;
		promoted = false;
		kind = (byte) type;
	}

	/**
	 * Only the current level is compared with maxLevel, so steps above 1 can carry level past
	 * it.
	 */
	public boolean levelUp(int steps) {
		if (level >= maxLevel) {
			return false;
		}
		level += (byte) steps;
		// Integer percent growth truncates: cost 50 with costGrowth 10 gives 55, but cost 5 stays
		// 5.
		cost = (short) ((cost * (100 + costGrowth)) / 100);
		harm = (short) ((harm * (100 + damageGrowth)) / 100);
		if (owner != null) {
			owner.maxCount += steps;
		}
		if (dependents != null) {
			for (int j = 0; j < dependents.length; j++) {
				if (kind == 1) {
					// Equality with 3: a steps value that jumps level from 2 to 4 leaves kind 1
					// dependents locked.
					if (level == 3) {
						dependents[j].unlocked = true;
					}
				} else if (kind == 2) {
					for (int k = 0; k < dependents[j].requirements.length; k++) {
						// met is reset for each requirement, so any single requirement reaching
						// its weight unlocks; requirements and weights are indexed together.
						boolean met = true;
						if (dependents[j].requirements[k].level < dependents[j].weights[k]) {
							met = false;
						}
						if (met) {
							dependents[j].unlocked = true;
						}
					}

				}
			}

		}
		if (level > 0) {
			unlocked = true;
			// The shared level-up effect sprite restarts from frame 0.
			SkillEffect.skillUpEffectSprite.setFrame(0);
			promoted = true;
		}
		return true;
	}

	public void setRequirements(Unit units[]) {
		requirements = units;
	}

	public void setDependents(Unit units[]) {
		dependents = units;
	}

	public void setLevelCosts(byte costs[]) {
		levelCosts = costs;
	}

	public void setCounts(byte values[]) {
		counts = values;
	}

	public void setWeights(byte values[]) {
		weights = values;
	}

	public String describe() {
		String text = "";
		text = (new StringBuffer()).append(title).append("/n下一级需求：").append(
				"/n主角等级：").append(currentCost()).append("/n魂魄值：").append(
				soulNeeded(2)).toString();
		return text;
	}

	public String describeUpgrade() {
		String text = "";
		String nextText = "";
		String baseText = (new StringBuffer()).append(name).append("/n伤害:").append(
				harm).append("/n消耗:").append(cost).toString();
		if (level < maxLevel) {
			nextText = (new StringBuffer()).append("/n升到下一等级所需灵魂值:").append(
					soulNeeded(1)).append("/n下一级伤害:").append(nextHarm()).toString();
		} else {
			nextText = "/n当前已经升到最高等级";
		}
		text = (new StringBuffer()).append(baseText).append(nextText).toString();
		return text;
	}

	public int soulNeeded(int mode) {
		if (mode == 1) {
			// Level 2, rank 3: 100 + 3*2*10 + 3*3*5 = 205.
			return 100 + ((level + 1) * level * 10 + rank * rank * 5);
		} else {
			// Any other mode grows linearly from baseSoul.
			return baseSoul + level * soulGrowth;
		}
	}

	public int nextHarm() {
		return (harm * (100 + damageGrowth)) / 100;
	}

	public int currentCost() {
		// Built from the harm fields, not cost: baseHarm 5, harmGrowth 2, level 3 gives 11.
		return baseHarm + level * harmGrowth;
	}
}
