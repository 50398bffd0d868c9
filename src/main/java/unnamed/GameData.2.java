package unnamed;
import java.util.Vector;

public class GameData extends GameScreen implements EventListener, Runnable {
	public byte[] iconIndexes = { 0, 1, 2, 3, 4, 5, 6, 7 };
	private Sprite2 iconDrawer;
	private static Sprite2 leftButton;
	private Sprite2 itemPanel;
	private byte mode;
	private byte subStage;
	ItemMenu backButton;
	ItemMenu[] buttons = new ItemMenu[10];
	public final byte maxLevel;
	public final byte cellLimit;
	public final byte dropLimit;
	ItemMenu[] slotButtons;
	public final byte columnCount;
	ItemMenu taskPanel;
	ItemMenu[] menuButtons;
	public final byte flagR;
	public final byte spacing;
	public final byte upgradeLimit;
	ItemMenu[] extraButtons;
	public final byte extraLimit;
	public short[] itemSlotWeights;
	public short menuScrollLimit;
	public static boolean canArchive = true;
	public static byte category;
	public short[] craftSlots;
	private short selectedIndex2;
	private static Item selectedProp;
	private static Item currentProp;
	public static short actionMode;
	public static boolean busy;
	public static boolean confirming;
	public static byte selectedIndex;
	private static int[] actionCodes;
	private boolean inLearnMenu;
	public static Unit[] skillSlots = new Unit[12];
	public static Unit[] recipeTable;
	private Monster player;
	private static GameCanvas game;
	private Vector messageQueue2;
	private boolean dialogOpen;
	private byte messageDelay;
	private byte cursorMode;
	ScriptContext messageCallback;
	private int idleTicks;
	private boolean saving;
	private static boolean canRemoveCell = true;
	private boolean crafting;
	Unit hoverSkill;
	private byte menuCursor;
	private ItemMenu leftCursor;
	private ItemMenu buyButton;
	private ItemMenu[] cursorButtons;
	ItemMenu fromButton;
	ItemMenu tertiaryCell;
	public byte expBarRatio;
	public byte prevOffsetY;
	public byte offsetX;
	private int scrollX;
	public byte hpBarRatio;
	public byte minOffsetY;
	public byte maxOffsetY;
	private int scrollY;
	private int prevScrollY;
	private int prevScrollX;
	Sprite2 leftPanel;
	Sprite2 rightPanel;
	private byte skillCursor;
	private ItemMenu tabList;
	private ItemMenu armorCursor;
	private ItemMenu[] gemCursors;
	LevelData listener;
	public static boolean hasPendingTransition;
	public byte smsResult;
	boolean hasInfo;
	public static boolean inMaterialMenu;

	/**
	 * Per-frame input handler. The checks run in a fixed priority: pending save, message queue,
	 * pending transition, category 90, log, then the open menu by state and mode. Each earlier
	 * branch returns, so later handlers see no keys on that frame.
	 */
	public void update2() {
		// Finish a save that was confirmed on the previous frame
		if (saving) {
			GameCanvas gameRef = game;
			// The save runs one frame after the flag is set at the confirm, so the in-progress
			// message queued alongside the flag exists before saveGame runs. The slot is the
			// save-list cursor.
			GameCanvas.mapScene.saveGame(menuButtons[1].selectedIndex);
			saving = false;
			// This drops the in-progress message so only the result message remains.
			clearMessages();
			addMessage("存档成功");
			return;
		}
		// Queued messages advance on a key press or when their countdown runs out
		if (dialogOpen) {
			// Nothing advances while messageDelay is nonzero.
			if (messageDelay == 0) {
				// cursorMode counts down once per frame. A value of 3 removes the message on the
				// third frame, unless a key removes it sooner. A value already at 0 removes it on
				// the first frame.
				if (cursorMode > 0) {
					cursorMode--;
				}
				if (KeyState.consumeKey(393280) || cursorMode == 0) {
					// This relies on dialogOpen being true only while the queue holds at least one
					// entry.
					messageQueue2.removeElementAt(0);
					if (messageQueue2.size() == 0) {
						dialogOpen = false;
						// The callback resumes only when the last queued message is gone. It is
						// cleared so it resumes once.
						if (messageCallback != null) {
							messageCallback.resume(true);
							messageCallback = null;
						}
					}
				}
			}
			// While messages are shown, every other input is ignored.
			return;
		}
		// Input is held until the pending transition has a result other than -1.
		if (hasPendingTransition && smsResult == -1) {
			return;
		}
		if (category == 90) {
			handleSelect();
			return;
		}
		if (GameCanvas.logVisible) {
			GameCanvas.updateLog();
			return;
		}
		// Only state 1 takes input here.
		switch (state) {
		case 1: {
			if (category == 15) {
				pollDirectionKeys();
				return;
			}
			if (category == 100) {
				if (taskPanel != null) {
					taskPanel.handleKey();
				}
				if (KeyState.consumeKey(4) || KeyState.consumeKey(524288)) {
					open(100);
				}
				return;
			}
			if (GameCanvas.dialogVisible) {
				if (category == 1) {
					if (KeyState.consumeKey(262144)) {
						// Integer division: level 23 gives 4 souls, and levels below 5 give 0. The
						// dialog built at action 19 uses the same formula, so it matches the gain.
						int soulGain = selectedProp.level / 5;
						addTimedMessage("获得" + soulGain + "魂", 30);
						GameWorld.player.dropGold += soulGain;
						Item.useWeapon(this.selectedIndex2);
						GameCanvas.closeDialog(false);
						selectedProp = null;
					} else if (KeyState.consumeKey(524288)) {
						GameCanvas.closeDialog(false);
						selectedProp = null;
					}
				} else if (category == 0) {
					if (GameCanvas.dialogVisible) {
						if (KeyState.consumeKey(262144)) {
							buttons[0].editing = false;
							// itemSlotWeights[0..3] hold the points assigned during editing, and
							// menuScrollLimit is the working copy of attackLevel. Both are applied
							// only on confirm.
							player.upgradeVitality(itemSlotWeights[0]);
							player.upgradeStrength(itemSlotWeights[1]);
							player.upgradeAgility(itemSlotWeights[2]);
							player.upgradeEnergy(itemSlotWeights[3]);
							player.attackLevel = menuScrollLimit;
							// The buffer is reset to six zeros and the working copy
							// resynchronised, on confirm and cancel alike.
							itemSlotWeights = new short[6];
							menuScrollLimit = player.attackLevel;
							GameCanvas.closeDialog(false);
						} else if (KeyState.consumeKey(524288)) {
							itemSlotWeights = new short[6];
							menuScrollLimit = player.attackLevel;
							GameCanvas.closeDialog(false);
						}
					}
				} else if (category == 7) {
					if (KeyState.consumeKey(262144)) {
						if (canArchive) {
							if (GameCanvas.dialogVisible) {
								addMessage("存档中...");
								saving = true;
								GameCanvas.closeDialog(false);
							}
						} else {
							// The dialog stays open when saving is not allowed.
							addTimedMessage("暂时无法存档", 20);
						}
					} else if (KeyState.consumeKey(524288) && GameCanvas.dialogVisible) {
						GameCanvas.closeDialog(false);
					}
				} else if (category == 60) {
					if (KeyState.consumeKey(262144)) {
						GameCanvas.showNoteMenu();
						openMenu(1, 60);
						GameCanvas.closeDialog(false);
					} else if (KeyState.consumeKey(524288) && GameCanvas.dialogVisible) {
						GameCanvas.closeDialog(false);
					}
				}
				return;
			}
			if (hasInfo) {
				if (KeyState.consumeKey(131136) || KeyState.consumeKey(524288)) {
					reset2();
					hideInfo();
				}
				return;
			}
			if (inMaterialMenu) {
				if (KeyState.consumeKey(131136) || KeyState.consumeKey(524288)) {
					reset2();
					idleTicks = 0;
				}
				return;
			}
			// Confirm socketing a gem into the equipped weapon or armor
			if (confirming) {
				// Either confirm key applies the gem. The cancel key only closes the prompt.
				if (!KeyState.consumeKey(131136) && !KeyState.consumeKey(262144)) {
					if (KeyState.consumeKey(524288)) {
						GameCanvas.clearSubtitle();
						idleTicks = 0;
						confirming = false;
					}
				} else {
					// The flag is cleared before the slot checks, so if the target slot has
					// emptied the prompt just closes with no message.
					confirming = false;
					idleTicks = 0;
					GameCanvas.clearSubtitle();
					// Gems with effectType 1 to 3 go into the weapon, and the others into the
					// recoveryType slot. counts[0] is the number of free sockets, and one is used
					// per gem.
					if (selectedProp.effectType <= 3) {
						if (Item.equippedItems[Item.weaponType] != null) {
							if (Item.equippedItems[Item.weaponType].counts[0] > 0) {
								Item.equippedItems[Item.weaponType].counts[0]--;
								if (selectedProp.effectType == 1) {
									// The bonus is added both to the item and to the player's live
									// stat, so it takes effect without re-equipping.
									Item.equippedItems[Item.weaponType].attackPower += selectedProp.magicDamage;
									((Monster) player).agility += selectedProp.magicDamage;
								} else if (selectedProp.effectType == 2) {
									Item.equippedItems[Item.weaponType].magicDamage += selectedProp.magicDamage;
									player.attackBonus += selectedProp.magicDamage;
								} else if (selectedProp.effectType == 3) {
									Item.equippedItems[Item.weaponType].hpBonus += selectedProp.magicDamage;
									player.attackSpeed += selectedProp.magicDamage;
								}
								addMessage("镶嵌成功");
								// This removes the gem from the bag cell under the cursor.
								Item.useWeapon(tabList.selectedIndex * 16 + gemCursors[tabList.selectedIndex].selectedIndex);
							} else {
								addMessage("镶嵌孔不足");
							}
						}
					} else {
						if (Item.equippedItems[Item.recoveryType] != null) {
							if (Item.equippedItems[Item.recoveryType].counts[0] > 0) {
								Item.equippedItems[Item.recoveryType].counts[0]--;
								if (selectedProp.effectType == 4) {
									Item.equippedItems[Item.recoveryType].defense2 += selectedProp.magicDamage;
									player.damage += selectedProp.magicDamage;
								} else {
									if (selectedProp.effectType == 5) {
										;
									} else if (selectedProp.effectType == 6) {
										Item.equippedItems[Item.recoveryType].dodgeRate += selectedProp.magicDamage;
										player.armor += selectedProp.magicDamage;
									}
								}
								addMessage("镶嵌成功");
								Item.useWeapon(tabList.selectedIndex * 16 + gemCursors[tabList.selectedIndex].selectedIndex);
							} else {
								addMessage("镶嵌孔不足");
							}
						}
					}
				}
				return;
			}
			// Sub-handlers set this to leave the current level. It is checked after their keys are
			// read, and it steps mode back with a reverse animation.
			int exitPending = 0;
			// mode is the menu depth. 0 is the category bar, 1 is inside a category panel, 2 is a
			// cursor within that panel, and 3 is one level deeper. Entering increments it and back
			// decrements it.
			switch (mode) {
			case 0: {
				if (category == 60) {
					if (KeyState.consumeKey(131136)) {
						// menuCursor records which column has focus: 0 means buyButton, and 1
						// means the leftCursor list.
						if (menuCursor == 0) {
							if (buyButton != null) {
								buyButton.setFocused(true);
								buyButton.setActive(true);
								cursorButtons[buttons[8].selectedIndex].setFocused(false);
								buttons[8].noHighlight = true;
							}
						} else if (menuCursor == 1) {
							leftCursor.noHighlight = true;
							for (int idx = 0; idx < gemCursors.length; idx++) {
								cursorButtons[idx].setFocused(false);
							}
							cursorButtons[buttons[8].selectedIndex].setFocused(true);
							cursorButtons[buttons[8].selectedIndex].setActive(true);
						}
						mode++;
						break;
					}
					if (KeyState.consumeKey(16384)) {
						buttons[8].setActive(false);
						leftCursor.setFocused(true);
						leftCursor.setActive(true);
						buyButton.setFocused(false);
						buyButton.setActive(false);
						for (int idx = 0; idx < gemCursors.length; idx++) {
							cursorButtons[idx].setFocused(true);
						}
						menuCursor = 1;
						break;
					}
					if (KeyState.consumeKey(8192)) {
						buyButton.setFocused(true);
						leftCursor.setActive(false);
						buttons[8].setFocused(true);
						buttons[8].setActive(true);
						for (int idx = 0; idx < cursorButtons.length; idx++) {
							cursorButtons[idx].setFocused(false);
						}
						menuCursor = 0;
						break;
					}
					if (KeyState.consumeKey(524288)) {
						open(60);
						break;
					}
					if (menuCursor == 1) {
						leftCursor.handleKey();
					}
					break;
				}
				if (category == 65) {
					handleActions();
					break;
				}
				if (backButton != null) {
					if (backButton.handleKey() != -1) {
						// The bar position maps to a category through iconIndexes. With the
						// default table, position n is category n.
						category = iconIndexes[backButton.selectedIndex];
					}
					if (KeyState.consumeKey(131136)) {
						System.out.println("PPPPPPPPPPP:" + backButton.selectedIndex);
						// Focus moves from the bar to the category panel before the
						// category-specific setup below.
						switchButtons(backButton, buttons[backButton.selectedIndex]);
						if (category != 0) {
							if (category == 1) {
								if (category == 1) {
									tabList.setFocused(true);
									tabList.setActive(true);
									gemCursors[tabList.selectedIndex].setFocused(true);
									buttons[1].setActive(false);
									for (int idx = 0; idx < gemCursors.length; idx++) {
										gemCursors[idx].setFocused(true);
									}
									skillCursor = 1;
								} else if (category == 3) {
									selectedIndex2 = 0;
									hpBarRatio = 0;
								}
								GameCanvas.clearSubtitle();
							} else if (category == 3) {
								// Every entry to category 3 starts the grid at the top-left cell
								// with no scroll.
								selectedIndex2 = 0;
								hpBarRatio = 0;
								maxOffsetY = 0;
								expBarRatio = 0;
								offsetX = 0;
								scrollX = 0;
								scrollY = 0;
							} else if (category == 5) {
								if (buttons[backButton.selectedIndex] == null) {
									;
								} else {
									buttons[backButton.selectedIndex].setActive(false);
								}
							}
						}
						idleTicks = 0;
						mode++;
					} else if (KeyState.consumeKey(524288)) {
						open(0);
					}
				}
			}
				break;
			case 1: {
				switch (category) {
				case 60:
					handleKeys();
					break;
				default:
					break;
				}
				// A position with no panel gets only the category-60 handling above.
				if (buttons[backButton.selectedIndex] != null) {
					if (category == 1) {
						if (KeyState.consumeKey(16384)) {
							tabList.setActive(true);
							buttons[1].setActive(false);
							armorCursor.setFocused(false);
							for (int idx = 0; idx < gemCursors.length; idx++) {
								gemCursors[idx].setFocused(true);
							}
							skillCursor = 1;
						}
						// Moving to the right column is ignored while subStage is 1, so
						// replacement picking stays on the bag.
						if (KeyState.consumeKey(8192) && subStage != 1) {
							tabList.setActive(false);
							buttons[1].setActive(true);
							armorCursor.setFocused(true);
							for (int idx = 0; idx < gemCursors.length; idx++) {
								gemCursors[idx].setFocused(false);
							}
							skillCursor = 0;
						}
						// subStage 1 is the replace-equipment mode entered by action 9. Backing
						// out returns to the equipment column at depth 2.
						if (subStage == 1 && KeyState.consumeKey(524288)) {
							subStage = 0;
							armorCursor.setActive(true);
							armorCursor.setFocused(true);
							buttons[1].noHighlight = true;
							buttons[1].setFocused(true);
							buttons[1].setActive(true);
							tabList.setActive(false);
							for (int idx = 0; idx < gemCursors.length; idx++) {
								gemCursors[idx].setFocused(false);
							}
							mode++;
							skillCursor = 0;
						}
						if (skillCursor == 1) {
							tabList.handleKey();
						}
					} else if (category == 2) {
						// busy means an action menu is open. actionCodes[selectedIndex] is the
						// highlighted action.
						if (busy) {
							cycleTab();
							if (KeyState.consumeKey(131136)) {
								switch (actionCodes[selectedIndex]) {
								case 4:
									showMessage(skillSlots[buttons[2].selectedIndex].describeUpgrade());
									break;
								case 10:
									openScreen(1, this.selectedIndex2);
									mode++;
									break;
								case 11: {
									Unit ae1 = skillSlots[buttons[2].selectedIndex];
									// The cost is read before levelUp, and souls are deducted only
									// when levelUp succeeds.
									int soulCost = ae1.soulNeeded(1);
									if (GameWorld.player.dropGold >= soulCost) {
										if (!ae1.levelUp(1)) {
											addMessage("已达等级上限");
											return;
										}
										GameWorld.player.dropGold -= soulCost;
										addTimedMessage("技能等级提升", 10);
									} else {
										addTimedMessage("灵魂不足", 10);
									}
									break;
								}
								default:
									break;
								}
								setData(null, 0);
							} else if (KeyState.consumeKey(524288)) {
								setData(null, 0);
							}
						} else {
							buttons[backButton.selectedIndex].handleKey();
							hoverSkill = skillSlots[buttons[backButton.selectedIndex].selectedIndex];
						}
					} else if (category == 3) {
						if (busy) {
							cycleTab();
							if (KeyState.consumeKey(131136)) {
								switch (actionCodes[selectedIndex]) {
								case 4:
									showMessage(recipeTable[this.selectedIndex2].describe());
									break;
								case 11: {
									Unit ae1 = recipeTable[this.selectedIndex2];
									int soulCost = ae1.soulNeeded(2);
									int currentCost = ae1.currentCost();
									// The checks run in a fixed order: unlocked, player level
									// against currentCost, max level, then souls. Only the first
									// failure is reported.
									if (!ae1.unlocked) {
										if (ae1.requirements != null) {
											addMessage("请先学习" + ae1.requirements[0].name);
										} else {
											addMessage("您的等级不够，无法学习此技能");
										}
									} else if (GameWorld.player.level < currentCost) {
										addMessage("您的等级不够，无法学习此技能");
									} else if (ae1.level >= ae1.maxLevel) {
										addMessage("该技能已经是最高等级");
									} else {
										if (GameWorld.player.dropGold >= soulCost) {
											if (!recipeTable[this.selectedIndex2].levelUp(1)) {
												addMessage("已达等级上限");
											} else {
												GameWorld.player.dropGold -= soulCost;
												addMessage("技能等级提升");
												// This is applied after the level rises, so the
												// effect uses the new level.
												applySkillEffect(recipeTable[this.selectedIndex2]);
											}
										} else {
											addMessage("魂魄值不足");
										}
										break;
									}
									break;
								}
								default:
									break;
								}
								setData(null, 0);
							} else if (KeyState.consumeKey(524288)) {
								setData(null, 0);
							}
						} else {
							// Grid of 5 columns: move the cursor, skipping empty cells
							if (KeyState.consumeKey(16896)) {
								int stepping = 1;
								int found = 0;
								short savedSkill = this.selectedIndex2;
								byte savedRow = hpBarRatio;
								// The search goes down row by row in the same column. If rows up
								// to 4 are all empty, the cursor is restored.
								while (stepping != 0) {
									hpBarRatio++;
									if (hpBarRatio > 4) {
										hpBarRatio = 4;
									}
									this.selectedIndex2 = (short) (this.selectedIndex2 % 5 + hpBarRatio * 5);
									if (recipeTable[this.selectedIndex2] != null) {
										stepping = 0;
										found = 1;
									} else if (hpBarRatio == 4) {
										stepping = 0;
										this.selectedIndex2 = savedSkill;
										hpBarRatio = savedRow;
									}
								}
								// Once the cursor row reaches maxOffsetY + minOffsetY, the view
								// scrolls one row. maxOffsetY 2 gives scrollY -72.
								if (hpBarRatio >= minOffsetY && found != 0 && hpBarRatio >= maxOffsetY + minOffsetY && hpBarRatio < 5) {
									maxOffsetY++;
									prevScrollY = scrollY;
									scrollY = maxOffsetY * -36;
								}
							} else if (KeyState.consumeKey(8200)) {
								short savedSkill = this.selectedIndex2;
								byte savedRow = hpBarRatio;
								int stepping = 1;
								// If every row up to 0 is empty, the cursor is restored.
								while (stepping != 0) {
									hpBarRatio--;
									if (hpBarRatio < 0) {
										hpBarRatio = 0;
									}
									this.selectedIndex2 = (short) (this.selectedIndex2 % 5 + hpBarRatio * 5);
									if (recipeTable[this.selectedIndex2] != null) {
										stepping = 0;
									} else if (hpBarRatio == 0) {
										stepping = 0;
										this.selectedIndex2 = savedSkill;
										hpBarRatio = savedRow;
									}
								}
								// Scrolling up happens only when the cursor passes above the first
								// visible row.
								if (hpBarRatio < maxOffsetY) {
									maxOffsetY--;
									prevScrollY = scrollY;
									scrollY = maxOffsetY * -36;
								}
							} else if (KeyState.consumeKey(65664)) {
								byte savedColumn = expBarRatio;
								int steps = 0;
								int stepping = 1;
								int wrapped = 0;
								while (stepping != 0) {
									steps++;
									expBarRatio++;
									if (expBarRatio > 4) {
										expBarRatio = 4;
									}
									if ((this.selectedIndex2 + 1) % 5 != 0) {
										this.selectedIndex2++;
									}
									// The index is clamped to the last table entry, and the column
									// is restored.
									if (this.selectedIndex2 > recipeTable.length - 1) {
										this.selectedIndex2 = (short) (recipeTable.length - 1);
										stepping = 0;
										expBarRatio = savedColumn;
									} else if (recipeTable[this.selectedIndex2] != null) {
										stepping = 0;
									}
									// A row wrap is recorded at most once per press. canRemoveCell
									// stays false until the wrap is handled below.
									if ((!canRemoveCell) || ((wrapped = this.selectedIndex2 % 5 == 0 ? 1 : 0) == 0)) {
										continue;
									}
									canRemoveCell = false;
								}
								if (expBarRatio >= prevOffsetY && expBarRatio >= offsetX + prevOffsetY && expBarRatio < 5) {
									offsetX += steps;
									prevScrollX = scrollX;
									scrollX = offsetX * -40;
								}
								// The horizontal scroll is capped at 2 columns. offsetX 2 gives
								// scrollX -80.
								if (offsetX >= 2) {
									offsetX = 2;
								}
								if (wrapped != 0) {
									// This is index % 5. Index 13 gives column 3, which is then
									// capped to 2.
									offsetX = (byte) (((this.selectedIndex2 - this.selectedIndex2 / 5 * 5) % 5));
									if (offsetX >= 2) {
										offsetX = 2;
									}
									scrollX = offsetX * -40;
									canRemoveCell = true;
									hpBarRatio++;
									if (hpBarRatio >= 4) {
										hpBarRatio = 4;
									}
									if (hpBarRatio >= minOffsetY && hpBarRatio >= maxOffsetY + minOffsetY && hpBarRatio < 5) {
										maxOffsetY++;
										scrollY = maxOffsetY * -40;
									}
								}
							} else if (KeyState.consumeKey(32800)) {
								// At column 0 an empty cell restores the starting cell instead of
								// moving.
								short savedSkill = this.selectedIndex2;
								short steps = 0;
								int stepping = 1;
								int wrapped = 0;
								while (stepping != 0) {
									steps++;
									if (this.selectedIndex2 % 5 != 0) {
										this.selectedIndex2--;
									} else if (recipeTable[this.selectedIndex2] == null) {
										this.selectedIndex2 = savedSkill;
										stepping = 0;
									}
									if (this.selectedIndex2 < 0) {
										this.selectedIndex2 = 0;
										stepping = 0;
									} else if (recipeTable[this.selectedIndex2] != null) {
										stepping = 0;
									}
									if (canRemoveCell) {
										if ((wrapped = (this.selectedIndex2 + 1) % 5 == 0 ? 1 : 0) != 0) {
											canRemoveCell = false;
										}
										if (this.selectedIndex2 == recipeTable.length - 1) {
											wrapped = 0;
										}
									}
									// The column is recomputed from the index each step. Index 13
									// gives 3.
									expBarRatio = (byte) ((this.selectedIndex2 - this.selectedIndex2 / 5 * 5) % 5);
								}
								if (expBarRatio < offsetX) {
									offsetX -= steps;
									if (offsetX < 0) {
										offsetX = 0;
									}
									scrollX = offsetX * -40;
								}
								if (wrapped != 0) {
									canRemoveCell = true;
									hpBarRatio--;
									if (hpBarRatio < 0) {
										hpBarRatio = 0;
									}
									if (hpBarRatio < maxOffsetY) {
										maxOffsetY--;
										prevScrollX = scrollX;
										scrollY = maxOffsetY * -40;
									}
								}
							} else if (KeyState.consumeKey(131136)) {
								// This opens the action menu for the grid cell.
								setData(new int[] { 11, 4, 3 }, 0);
							}
						}
					} else {
						buttons[backButton.selectedIndex].handleKey();
					}
					if (KeyState.consumeKey(524288)) {
						// While stat points are being edited, back discards the pending points and
						// stays in the panel.
						if (!buttons[backButton.selectedIndex].editing) {
							mode--;
							buttons[backButton.selectedIndex].setActive(false);
							switchButtons(buttons[backButton.selectedIndex], backButton);
							if (category == 1) {
								armorCursor.setFocused(false);
								tabList.setFocused(false);
								tabList.setActive(false);
								for (int idx = 0; idx < gemCursors.length; idx++) {
									gemCursors[idx].setFocused(false);
								}
							}
						} else {
							buttons[backButton.selectedIndex].editing = false;
							itemSlotWeights = new short[6];
							menuScrollLimit = player.attackLevel;
						}
						skillCursor = 0;
					}
					if (KeyState.consumeKey(131136)) {
						switch (category) {
						case 0:
							// The first confirm enters editing. A second confirm asks for
							// confirmation only if some of the first four weights are nonzero, and
							// otherwise just leaves editing.
							if (!buttons[0].editing) {
								buttons[0].editing = true;
							} else if (!GameCanvas.dialogVisible) {
								if (itemSlotWeights[0] + itemSlotWeights[1] + itemSlotWeights[2] + itemSlotWeights[3] > 0) {
									GameCanvas.showDialog("确定这样加点吗？");
								} else {
									buttons[0].editing = false;
								}
							}
							break;
						case 1:
							if (skillCursor == 0) {
								armorCursor.setActive(true);
								buttons[1].noHighlight = true;
								mode++;
								idleTicks = 0;
							} else if (skillCursor == 1) {
								// When weaponBag holds exactly one page, tabs after the first open
								// the note menu instead of a page.
								if (tabList.selectedIndex > 0 && Item.weaponBag.length == Item.slotsPerPage) {
									GameCanvas.showNoteMenu();
									openMenu(2, -1);
								} else {
									gemCursors[tabList.selectedIndex].setActive(true);
									tabList.noHighlight = true;
									mode++;
									idleTicks = 0;
								}
							}
							break;
						case 2:
							if (skillSlots[buttons[2].selectedIndex].unlocked) {
								// Action 10 below acts only when actionMode is 50, the value
								// passed here.
								setData(new int[] { 11, 10, 4, 3 }, 50);
							} else {
								addMessage("未学习此技能");
							}
							break;
						case 4:
							mode++;
							// Passing true plays the forward transition. Exits call startAnimation
							// with false to reverse it.
							startAnimation(buttons[4], slotButtons[buttons[4].selectedIndex], true);
							break;
						case 6:
							mode++;
							startAnimation(buttons[6], extraButtons[buttons[6].selectedIndex], true);
							break;
						case 7:
							mode++;
							startAnimation(buttons[7], menuButtons[buttons[7].selectedIndex], true);
							break;
						default:
							break;
						}
					}
				}
			}
				break;
			case 2: {
				switch (category) {
				case 1:
					if (!busy && !inLearnMenu) {
						if (skillCursor == 0) {
							armorCursor.handleKey();
							// selectedProp is refreshed from the cursor every frame so the hint
							// follows it.
							selectedProp = Item.equippedItems[armorCursor.selectedIndex];
						} else if (skillCursor == 1) {
							gemCursors[tabList.selectedIndex].handleKey();
							// The bag index is the cell plus the tab times the page size. With 16
							// per page, tab 1 cell 3 is 19.
							selectedProp = Item.weaponBag[gemCursors[tabList.selectedIndex].selectedIndex
									+ tabList.selectedIndex * Item.slotsPerPage];
							currentProp = selectedProp;
						}
						if (selectedProp != null) {
							GameCanvas.showHint(selectedProp.describe());
						} else if (skillCursor == 0) {
							if (armorCursor.selectedIndex == 0) {
								GameCanvas.showHint("武器栏");
							} else if (armorCursor.selectedIndex == 1) {
								GameCanvas.showHint("盔甲栏");
							} else if (armorCursor.selectedIndex == 2) {
								GameCanvas.showHint("饰品栏");
							} else if (armorCursor.selectedIndex == 3) {
								GameCanvas.showHint("战靴栏");
							}
						}
						if (KeyState.consumeKey(131136)) {
							int slotIndex = 0;
							if (skillCursor == 0) {
								slotIndex = armorCursor.selectedIndex;
								selectedProp = Item.equippedItems[slotIndex];
							} else if (skillCursor == 1) {
								slotIndex = gemCursors[tabList.selectedIndex].selectedIndex
										+ tabList.selectedIndex * Item.slotsPerPage;
								selectedProp = Item.weaponBag[slotIndex];
							}
							if (selectedProp != null) {
								GameCanvas.clearSubtitle();
								// The slot index must fit in a byte (up to 127) to survive this
								// cast.
								this.selectedIndex2 = (byte) slotIndex;
								System.out.println(
										"选择了第" + slotIndex + "个道具" + "propType = " + selectedProp.effectType + "   selectProp.type = " + selectedProp.category + " selectProp.name = " + selectedProp.name
												+ " selectProp.position = " + selectedProp.swingCount);
								int[] menuIds = null;
								if (subStage == 1) {
									// In replace mode, a bag item is accepted only if its
									// swingCount matches the equipped slot's. The displaced item
									// goes into the same bag cell.
									byte slotPos = Item.equippedItems[armorCursor.selectedIndex].swingCount;
									if (slotPos == selectedProp.swingCount) {
										Item oldItem = Item.equippedItems[armorCursor.selectedIndex];
										if (Item.equipItem(player, selectedProp.swingCount, selectedProp)) {
											Item.weaponBag[this.selectedIndex2] = oldItem;
											// Sprites are reloaded only when the changed slot has
											// swingCount 0.
											if (Item.equippedItems[armorCursor.selectedIndex].swingCount == 0) {
												leftPanel = SpriteLoader.load(player.spriteName);
												rightPanel = SpriteLoader.load(player.bodySprite);
											}
											// craftSlots is reset to seven zeros after every
											// equipment change.
											craftSlots = new short[7];
										}
									} else if (selectedProp != null) {
										if (slotPos == 0) {
											addMessage("请选择武器");
										} else if (slotPos == 1) {
											addMessage("请选择盔甲");
										} else if (slotPos == 2) {
											addMessage("请选择饰品");
										} else if (slotPos == 3) {
											addMessage("请选择战靴");
										}
									}
								} else if (selectedProp.category == 0) {
									// The action set depends on item category and on whether the
									// cursor is in the equipment column or the bag.
									if (skillCursor == 0) {
										menuIds = new int[] { 9, 4, 3 };
									} else {
										if (selectedProp.effectType == 1) {
											menuIds = new int[] { 4, 3 };
										} else {
											menuIds = new int[] { 0, 19, 4, 3 };
										}
									}
								} else if (selectedProp.category == 2) {
									if (Item.paused) {
										menuIds = new int[] { 1, 17, 4, 3 };
									} else {
										menuIds = new int[] { 1, 18, 4, 3 };
									}
								} else if (selectedProp.category == 1) {
									if (skillCursor == 0) {
										menuIds = new int[] { 9, 4, 3 };
									} else {
										menuIds = new int[] { 0, 19, 4, 3 };
									}
								} else if (selectedProp.category == 8) {
									menuIds = new int[] { 15, 4, 3 };
								}
								if (menuIds != null) {
									setData(menuIds, selectedProp.category);
									gemCursors[tabList.selectedIndex].noHighlight = true;
								}
							}
							break;
						}
						if (KeyState.consumeKey(524288)) {
							GameCanvas.clearSubtitle();
							if (skillCursor == 0) {
								armorCursor.setActive(false);
								buttons[1].noHighlight = false;
							} else if (skillCursor == 1) {
								if (subStage == 1) {
									subStage = 0;
									armorCursor.setActive(false);
									buttons[1].noHighlight = false;
								}
								gemCursors[tabList.selectedIndex].setActive(false);
								tabList.noHighlight = false;
							}
							mode--;
						}
						break;
					}
					cycleTab();
					if (KeyState.consumeKey(131136)) {
						// After any action the menu closes and the highlight is restored. The
						// break skips the back-key check on this frame.
						switch (actionCodes[selectedIndex]) {
						case 0:
							if (actionMode == 0) {
								Item oldItem = Item.equippedItems[Item.weaponType];
								// The old weapon returns to the bag only after equipItem succeeds.
								// On failure the requirements are shown instead.
								if (Item.equipItem(player, Item.weaponType, selectedProp)) {
									Item.useWeapon(this.selectedIndex2);
									if (oldItem != null) {
										Item.pickUpWeapon(oldItem);
									}
									leftPanel = SpriteLoader.load(player.spriteName);
									rightPanel = SpriteLoader.load(player.bodySprite);
									craftSlots = new short[7];
								} else {
									showRequirements(selectedProp);
								}
							} else if (actionMode == 1) {
								Item oldItem = Item.equippedItems[selectedProp.swingCount];
								System.out.println(" _____-----------------------------selectProp.position = " + selectedProp.swingCount);
								if (Item.equipItem(player, selectedProp.swingCount, selectedProp)) {
									Item.useWeapon(this.selectedIndex2);
									if (oldItem != null) {
										Item.pickUpWeapon(oldItem);
									}
									craftSlots = new short[7];
								} else {
									showRequirements(selectedProp);
								}
							}
							break;
						case 1:
							if (actionMode == 2) {
								// 1 means applied and the item is consumed. -2, -3 and -4 mean HP,
								// MP or both are already full, and the item is kept.
								int result = Item.applyEffect(player, selectedProp);
								if (result == 1) {
									Item.useWeapon(this.selectedIndex2);
									selectedProp = null;
								} else if (result == -2) {
									addMessage("血值已满");
								} else if (result == -3) {
									addMessage("魔法值已满");
								} else if (result == -4) {
									addMessage("血值和魔法值已满");
								}
							}
							break;
						case 3:
							setData(null, 0);
							inLearnMenu = false;
							gemCursors[tabList.selectedIndex].noHighlight = false;
							break;
						case 4:
							// actionMode 0 and 1 show the equipment detail view. 2 and 8 show the
							// description text.
							if (actionMode != 0) {
								if (actionMode != 1) {
									if (actionMode == 2) {
										showMessage(selectedProp.describe() + " ");
									} else {
										if (actionMode == 8) {
											showMessage(selectedProp.describe() + " ");
										}
									}
									break;
								}
							}
							showEquipDetail(selectedProp);
							break;
						case 5:
							useItem(selectedProp);
							Item.useWeapon(this.selectedIndex2);
							selectedProp = null;
							break;
						case 9:
							// This enters replace mode: the bag column is focused at tab 0, depth
							// returns to 1, and subStage becomes 1.
							tabList.setActive(true);
							buttons[1].setActive(false);
							armorCursor.setFocused(false);
							for (int idx = 0; idx < gemCursors.length; idx++) {
								gemCursors[idx].setFocused(true);
							}
							skillCursor = 1;
							tabList.selectedIndex = 0;
							mode--;
							subStage++;
							break;
						case 10:
							if (actionMode == 50) {
								openScreen(2, this.selectedIndex2 - 2);
							}
							break;
						case 15:
							// Gems with effectType 1 to 3 need a weapon equipped, and 4 to 6 need
							// the recoveryType slot. Higher values do nothing.
							if (selectedProp.effectType <= 3) {
								if (Item.equippedItems[Item.weaponType] != null) {
									confirming = true;
								} else {
									addMessage("尚未装备,无法镶嵌");
								}
							} else {
								if (selectedProp.effectType <= 6) {
									if (Item.equippedItems[Item.recoveryType] != null) {
										confirming = true;
									} else {
										addMessage("尚未装备,无法镶嵌");
									}
								}
							}
							break;
						case 17:
							Item.paused = false;
							break;
						case 18:
							Item.paused = true;
							break;
						case 19:
							GameCanvas.showDialog("可获得" + selectedProp.level / 5 + "魂");
							break;
						}
						setData(null, 0);
						gemCursors[tabList.selectedIndex].noHighlight = false;
						break;
					}
					if (KeyState.consumeKey(524288)) {
						setData(null, 0);
						inLearnMenu = false;
						gemCursors[tabList.selectedIndex].noHighlight = false;
						GameCanvas.hasLogBoost = true;
					}
					break;
				case 2:
					if (inLearnMenu) {
						cycleTab();
						if (KeyState.consumeKey(131136)) {
							GameCanvas.getInstance();
							GameCanvas.mapScene.bindSkill((short) skillSlots[buttons[2].selectedIndex].rank,
									(short) selectedIndex);
							inLearnMenu = false;
							mode--;
						} else if (KeyState.consumeKey(524288)) {
							inLearnMenu = false;
							mode--;
						}
					}
					break;
				case 4: {
					byte tabIndex = buttons[4].selectedIndex;
					// crafting is set by action 14 or 16 and resolved on the next frame, after the
					// in-progress message was queued.
					if (crafting) {
						crafting = false;
						// successRate is compared with a roll from 1 to 100. A rate of 70 succeeds
						// on rolls 1 to 70.
						if (DrawUtil.randomBetween(1, 100) <= selectedProp.successRate) {
							int itemId = selectedProp.quantities[DrawUtil.randomBetween(0,
									selectedProp.quantities.length - 1)];
							int slotNo = 0;
							int iconKind;
							// Tab 1 draws from toolSlots and makes icon kind 8. Other tabs use
							// sideSlots and icon kind 2.
							if (tabIndex == 1) {
								iconKind = 8;
							} else {
								iconKind = 2;
							}
							Item made = Item.createItem(iconKind, itemId, 0);
							if (Item.pickUpWeapon(made)) {
								addTimedMessage("获得" + made.name, 5);
							} else {
								addTimedMessage("背包已满", 10);
							}
						} else if (tabIndex == 0) {
							addTimedMessage("切割失败", 10);
						} else {
							addTimedMessage("提炼失败", 10);
						}
						selectedProp = null;
						// The material is consumed on success and failure alike, including when
						// the bag is full.
						if (tabIndex == 1) {
							Item.useToolSlot(slotButtons[tabIndex].selectedIndex);
						} else {
							Item.useSideSlot(slotButtons[tabIndex].selectedIndex);
						}
					} else if (busy) {
						cycleTab();
						if (KeyState.consumeKey(131136)) {
							switch (actionCodes[selectedIndex]) {
							case 3:
								selectedProp = null;
								break;
							case 4:
								showMessage(selectedProp.describe());
								break;
							case 14:
								// A stack must have a count above 1 to be processed.
								if (selectedProp.count <= 1) {
									addTimedMessage("没有可用矿石", 10);
								} else {
									addTimedMessage("切割中...", 5);
									crafting = true;
								}
								break;
							case 16:
								if (selectedProp.count <= 1) {
									addTimedMessage("没有可用药材", 5);
								} else {
									addTimedMessage("提炼中...", 5);
									crafting = true;
								}
								break;
							}
							setData(null, 0);
						} else if (KeyState.consumeKey(524288)) {
							setData(null, 0);
						}
					} else {
						if (KeyState.consumeKey(524288)) {
							exitPending = 1;
						} else if (KeyState.consumeKey(131136)) {
							byte slot = slotButtons[tabIndex].selectedIndex;
							int[] menuIds;
							if (tabIndex == 1) {
								selectedProp = Item.toolSlots[slot];
								menuIds = new int[] { 14, 4, 3 };
							} else {
								selectedProp = Item.sideSlots[slot];
								menuIds = new int[] { 16, 4, 3 };
							}
							System.out.println("SELECT________:  " + selectedProp);
							if (selectedProp != null) {
								setData(menuIds, selectedProp.category);
							}
						} else {
							slotButtons[tabIndex].handleKey();
						}
						if (exitPending != 0) {
							mode--;
							startAnimation(slotButtons[tabIndex], buttons[4], false);
						}
					}
					break;
				}
				case 6: {
					extraButtons[buttons[6].selectedIndex].handleKey();
					if (KeyState.consumeKey(524288)) {
						exitPending = 1;
					}
					if (exitPending != 0) {
						mode--;
						startAnimation(extraButtons[buttons[6].selectedIndex], buttons[6], false);
					}
					break;
				}
				case 7: {
					menuButtons[buttons[7].selectedIndex].handleKey();
					switch (buttons[7].selectedIndex) {
					case 0:
						if (KeyState.consumeKey(524288)) {
							exitPending = 1;
						}
						break;
					case 1:
						if (KeyState.consumeKey(131136) || KeyState.consumeKey(262144)) {
							if (canArchive) {
								// An empty name marks a free slot, which is saved at once. An
								// occupied slot asks first, and that dialog's confirm is handled
								// in the category 7 branch above, which sets saving.
								if (GameWorld.names[menuButtons[1].selectedIndex].equals("")) {
									GameCanvas gameRef = game;
									GameCanvas.mapScene.saveGame(menuButtons[1].selectedIndex);
								} else {
									GameCanvas.showDialog("是否覆盖存档");
								}
							} else {
								addTimedMessage("暂时无法存档", 20);
							}
						} else if (KeyState.consumeKey(524288)) {
							exitPending = 1;
						}
						break;
					case 2: {
						if (KeyState.consumeKey(131136)
								|| KeyState.consumeKey(262144)) {
							DrawUtil.clearScenes();
							GameCanvas gameRef = game;
							// Only a successful load clears backButton and closes the menu. On
							// failure the menu stays.
							if (GameCanvas.mapScene
									.loadGame(menuButtons[2].selectedIndex)) {
								this.backButton = null;
								closeMenu();
								GameHost.showPrompt(promptText, 0, 0, "");
							}
						} else if (KeyState.consumeKey(524288)) {
							exitPending = 1;
						}
						break;
					}
					case 3:
						// isKeyDown repeats while the key is held, so volume moves 5 per frame.
						// Going from 0 to 100 takes 20 frames, clamped to the 0 to 100 range.
						if (KeyState.isKeyDown(65664)) {
							GameCanvas.musicVolume += 5;
							if (GameCanvas.musicVolume > 100) {
								GameCanvas.musicVolume = 100;
							}
							GameCanvas.setMusicVolume(GameCanvas.musicVolume);
						} else if (KeyState.isKeyDown(32800)) {
							GameCanvas.musicVolume -= 5;
							if (GameCanvas.musicVolume < 0) {
								GameCanvas.musicVolume = 0;
							}
							GameCanvas.setMusicVolume(GameCanvas.musicVolume);
						} else if (KeyState.consumeKey(524288)) {
							exitPending = 1;
						}
						break;
					case 4:
						if (KeyState.consumeKey(262144)) {
							exitPending = 1;
						} else if (KeyState.consumeKey(524288)) {
							exitPending = 1;
						}
						break;
					case 5:
						if (KeyState.consumeKey(262144)) {
							// Depth is reset before the main menu is shown, so the bar starts
							// fresh on return.
							mode = 0;
							GameCanvas.getInstance().showMenu();
						} else if (KeyState.consumeKey(524288)) {
							exitPending = 1;
						}
						break;
					}
					if (exitPending != 0) {
						mode--;
						startAnimation(menuButtons[buttons[7].selectedIndex], buttons[7], false);
					}
				}
					break;
				default:
					break;
				}
			}
				break;
			case 3: {
				switch (category) {
				case 7: {
					ItemMenu sideButton = menuButtons[buttons[7].selectedIndex];
					extraButtons[sideButton.selectedIndex].handleKey();
					if (KeyState.consumeKey(524288)) {
						exitPending = 1;
					}
				}
				default:
					break;
				}
				if (exitPending != 0) {
					mode--;
					// Depth 3 exits back from tertiaryCell to fromButton.
					startAnimation(tertiaryCell, fromButton, false);
				}
			}
				break;
			default:
				break;
			}
		}
			break;
		default:
			break;
		}
	}
}
