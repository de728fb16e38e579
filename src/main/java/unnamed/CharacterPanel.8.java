package unnamed;

import java.util.Vector;

/**
 * Each handler below runs once per input tick: hasPlayer() or key 9 confirms, key 10 backs out,
 * and only the first matching branch acts in a given tick. The mode byte picks the next handler,
 * and setting visible to true is how the panel closes.
 */
public class CharacterPanel
{
    public boolean visible;
    public static int screenWidth;
    public static int width;
    //字体高度
    public static final int fontHeight = GameScreen.font.getHeight();
    //主菜单文字
    public static final String[] mainMenuLabels =
    {
        "保存游戏", "读取进度", "游戏设置", "游戏帮助", "回主菜单"
    };
    //使用取消
    public static final String[] useCancelLabels =
    {
        "使用", "取消"
    };
    //生命，真气，攻击力，防御力，闪避，暴击，敏捷
    public static final String[] attributeLabels =
    {
        "生命", "真气", "攻击力", "防御力", "闪避", "暴击", "敏捷"
    };
    //神器技能
    public static final String[] divineSkillLabels =
    {
        "神器技能：", "初阶:", "中阶:", "高阶:"
    };
    //剑灵技能
    public static final String[] swordSkillLabels =
    {
        "剑灵技能：", "初阶:", "中阶:", "高阶:"
    };
    ItemPreview previewPanel;
    private CommandMenu gearMenu;
    public int hoverRow;
    private CommandMenu confirmMenu;
    private int lineIndex;
    public byte mode;
    /**
     * 16777215 is 0xFFFFFF.
     */
    public static final ColorStyle whiteColor = new ColorStyle(16777215, 0, (byte)0);
    public int pendingParam;
    public boolean fromMainMenu;
    private Vector candidates = new Vector();
    Cursor listCursor;
    private int buttonY;
    private int buttonX;
    private int cursorX;
    private int cursorOffset;


    //修炼技能
    public void trainSkill()
    {
        // The first element of heroes is the hero being trained.
        final Hero hero = (Hero)GameCanvas.heroes.elementAt(0);
        confirmMenu.reset();
        if(GameCanvas.hasPlayer() || GameScreen.isPressed(9, true))
        {
            if(hero.skillLevel < GameCanvas.roleSlots.length)
            {
                // Affordability is checked against the next level's cost, which is the same slot
                // advanceTraining charges.
                if(GameCanvas.camp.skillPoints >= GameCanvas.roleSlots[hero.skillLevel + 1].cost)
                {
                    if(confirmMenu.getSelectedIndex() == 0)
                    {
                        showTextTip(GameCanvas.instance.describeStatBonus(hero.skillLevel + 1), 1);
                        mode = 28;
                    } else
                    {
                        GameCanvas.instance.showMessageFull((new StringBuffer()).append("\u8BF7\u5148\u4FEE\u884C").append(confirmMenu.getLabel(0)).toString(), (byte)0, (byte)0, false);
                    }
                } else
                {
                    GameCanvas.instance.showMessageFull("\u6F5C\u80FD\u4E0D\u8DB3!", (byte)0, (byte)0, false);
                }
            } else
            {
                showTextTip("\u606D\u559C\u60A8\uFF0C\u4FEE\u4E3A\u5DF2\u7ECF\u4FEE\u70BC\u81F3\u6700\u9AD8\uFF0C\u60A8\u5DF2\u7ECF\u6210\u4E3A\u4E00\u4EE3\u9AD8\u624B!", 1);
                mode = 29;
            }
        } else
        if(GameScreen.isPressed(10, true))
        {
            // Images are released before the panel closes.
            releaseImages();
            visible = true;
        }
    }

     //修炼提升
    public void advanceTraining()
    {
        final Hero hero = (Hero)GameCanvas.heroes.elementAt(0);
        if(GameCanvas.hasPlayer() || GameScreen.isPressed(9, true))
        {
            if(hero.skillLevel < GameCanvas.roleSlots.length - 1)
            {
                // Level is raised before the cost is subtracted, so the charge comes from the new
                // level's slot.
                hero.skillLevel++;
                GameCanvas.camp.skillPoints -= GameCanvas.roleSlots[hero.skillLevel].cost;
                hero.applyLevel(hero.skillLevel);
                hero.refreshStats();
                refreshStatusPanel();
                updateInfoLines();
                // Goes back to the training screen only while a further level exists. Otherwise it
                // shows the maximum-level tip.
                if(hero.skillLevel < GameCanvas.roleSlots.length - 1)
                {
                    mode = 27;
                    GameCanvas.instance.showMessageFull("\u4FEE\u70BC\u6210\u529F!", (byte)0, (byte)0, false);
                } else
                {
                    showTextTip("\u606D\u559C\u60A8\uFF0C\u4FEE\u4E3A\u5DF2\u7ECF\u4FEE\u70BC\u81F3\u6700\u9AD8\uFF0C\u60A8\u5DF2\u7ECF\u6210\u4E3A\u4E00\u4EE3\u9AD8\u624B!", 1);
                    mode = 29;
                }
            }
        } else
        if(GameScreen.isPressed(10, true))
        {
            previewPanel = null;
            // Backing out closes the panel at maximum level, since there is no further level to
            // train.
            if(hero.skillLevel < GameCanvas.roleSlots.length - 1)
            {
                mode = 27;
            } else
            {
                visible = true;
            }
        }
    }

    //确认或返回键均关闭
    public void quitOnCancel()
    {
        if(GameCanvas.hasPlayer() || GameScreen.isPressed(9, true) || GameScreen.isPressed(10, true))
        {
            visible = true;
        }
    }

    //存档
    public void saveGame()
    {
        // reset() runs before the selection is read, so the slot index is current for this tick.
        GameCanvas.instance.skillMenu.reset();
        if(GameCanvas.hasPlayer() || GameScreen.isPressed(9, true))
        {
            GameCanvas.instance.saveGame(GameCanvas.instance.skillMenu.getSelectedIndex());
            GameCanvas.instance.showMessageFull("\u4FDD\u5B58\u6210\u529F\uFF01", (byte)0, (byte)0, false);
            mode = 6;
        } else
        if(GameScreen.isPressed(10, true))
        {
            mode = 6;
        }
    }

    //读档
    public void loadGame()
    {
        GameCanvas.instance.skillMenu.reset();
        if(GameCanvas.hasPlayer() || GameScreen.isPressed(9, true))
        {
            // Loads only a slot that holds a record. Either way the menu goes back to mode 6.
            if(GameCanvas.instance.hasRecord[GameCanvas.instance.skillMenu.getSelectedIndex()])
            {
                GameCanvas.instance.enterStage(GameCanvas.instance.skillMenu.getSelectedIndex());
            } else
            {
                GameCanvas.instance.showMessageFull("\u65E0\u8BB0\u5F55\uFF01", (byte)0, (byte)0, false);
            }
            mode = 6;
        } else
        if(GameScreen.isPressed(10, true))
        {
            mode = 6;
        }
    }

    //调整音量
    public void adjustVolume()
    {
        // gameTimer acts as volume 0..100 in steps of 20, and it wraps from 0 to 100 and from 100
        // to 0. Music is stopped or resumed only when the value actually changed this tick, so
        // holding a key at the same value does not restart it.
        final int oldTimer = GameCanvas.instance.gameTimer;
        if(GameCanvas.isLeftPressed())
        {
            if(GameCanvas.instance.gameTimer == 0)
            {
                GameCanvas.instance.gameTimer = 100;
            } else
            {
                GameCanvas.instance.gameTimer -= 20;
                if(GameCanvas.instance.gameTimer < 0)
                {
                    GameCanvas.instance.gameTimer = 0;
                }
            }
        } else
        if(GameCanvas.isRightPressed())
        {
            if(GameCanvas.instance.gameTimer == 100)
            {
                GameCanvas.instance.gameTimer = 0;
            } else
            {
                GameCanvas.instance.gameTimer += 20;
                if(GameCanvas.instance.gameTimer > 100)
                {
                    GameCanvas.instance.gameTimer = 100;
                }
            }
        }
        if(oldTimer != GameCanvas.instance.gameTimer)
        {
            if(GameCanvas.instance.gameTimer == 0)
            {
                GameCanvas.instance.stopMusic();
            } else
            {
                GameCanvas.instance.resumeMusic();
            }
        }
        if(GameScreen.isPressed(10, true))
        {
            mode = 6;
        }
    }

    //菜单确认与返回
    public void closeMenu()
    {
        if(GameCanvas.hasPlayer() || GameScreen.isPressed(9, true))
        {
            showPlayerTip();
            mode = 23;
        } else
        if(GameScreen.isPressed(10, true))
        {
            previewPanel = null;
            mode = 0;
        }
    }

    //浏览装备菜单
    public void openInventory()
    {
        // hoverRow mirrors the gear menu selection every tick, so the tip always follows the
        // highlighted row.
        gearMenu.reset();
        hoverRow = gearMenu.getSelectedIndex();
        showPlayerTip();
        if(GameScreen.isPressed(10, true))
        {
            mode = 5;
        }
    }

    //商店买卖选择
    public void handleSellMenu()
    {
        if(GameCanvas.isLeftPressed())
        {
            // buttonY toggles between 0 and 1. 0 rebuilds the list filtered by pendingParam, and 1
            // builds the list of every item. The tip is refreshed only when a list was actually
            // built.
            buttonY = wrapIndex(buttonY, 1, -1);
            if(buttonY == 0)
            {
                buildFilteredList((byte)pendingParam);
                refreshAttrTip();
            } else
            if(buildAllItemList())
            {
                refreshAttrTip();
            }
        } else
        if(GameCanvas.isRightPressed())
        {
            buttonY = wrapIndex(buttonY, 1, 1);
            if(buttonY == 0)
            {
                buildFilteredList((byte)pendingParam);
                refreshAttrTip();
            } else
            if(buildAllItemList())
            {
                refreshAttrTip();
            }
        } else
        if(GameCanvas.hasPlayer() || GameScreen.isPressed(9, true))
        {
            switch(buttonY)
            {
            case 0:
                cursorX = 1;
                mode = 36;
                refreshAttrTip();
                break;

            case 1:
                // An empty sell list keeps the player on this menu and shows a message instead.
                if(buildAllItemList())
                {
                    cursorX = 1;
                    mode = 37;
                    refreshAttrTip();
                } else
                {
                    GameCanvas.instance.showMessageFull("\u6CA1\u6709\u7269\u54C1\u53EF\u4EE5\u51FA\u552E", (byte)0, (byte)0, false);
                }
                break;
            }
        } else
        if(GameScreen.isPressed(10, true))
        {
            // Clears the candidate list and fromMainMenu before closing, so the next opening
            // starts fresh.
            candidates.removeAllElements();
            fromMainMenu = false;
            visible = true;
        }
    }

    //开始买菜单
    public void openPurchase()
    {
        listCursor.reset();
        refreshAttrTip();
        int inventoryCount = 0;
        if(GameCanvas.hasPlayer() || GameScreen.isPressed(9, true))
        {
            final Object selectedItem = getSelectedEntry();
            if(selectedItem instanceof GearEntry)
            {
                inventoryCount = GameCanvas.camp.getItemCount(((GearEntry)selectedItem).id);
            } else
            if(selectedItem instanceof ItemEntry2)
            {
                inventoryCount = GameCanvas.camp.getItemCount(((ItemEntry2)selectedItem).id);
            }
            // Checks the 99 carry limit before the quantity screen opens, because confirmPurchase
            // cannot raise the total past it.
            if(inventoryCount < 99)
                mode = 38;
            else
                GameCanvas.instance.showMessageFull("\u4F60\u65E0\u6CD5\u643A\u5E26\u66F4\u591A", (byte)0, (byte)0, false);
        } else
        if(GameScreen.isPressed(10, true))
        {
            previewPanel = null;
            mode = 35;
        }
    }

    //购买确认
    public void confirmPurchase()
    {
        final Object item = getSelectedEntry();
        int quantity = 0;
        if(item instanceof GearEntry)
        {
            quantity = GameCanvas.camp.getItemCount(((GearEntry)item).id);
        } else
        if(item instanceof ItemEntry2)
        {
            quantity = GameCanvas.camp.getItemCount(((ItemEntry2)item).id);
        }
        if(GameCanvas.isUpPressed())
        {
            // cursorX is the quantity to buy; cursorOffset 0 steps it by tens and 1 by ones.
            // Together with what is held, it is kept to at most 99. Holding 23, the tens step caps
            // at 90 - 20 = 70 and the ones step stops at 99 - 23 = 76.
            if(cursorOffset == 0)
            {
                if(cursorX < 90 - quantity / 10 * 10)
                    cursorX += 10;
                if(cursorX > 90 - quantity / 10 * 10)
                    cursorX = 90 - quantity / 10 * 10;
            } else
            if(cursorOffset == 1 && cursorX < 99 - quantity)
                cursorX++;
        } else
        if(GameCanvas.isDownPressed())
        {
            if(cursorOffset == 0)
            {
                if(cursorX >= 10)
                    cursorX -= 10;
            } else
            if(cursorOffset == 1 && cursorX > 1)
                cursorX--;
        } else
        if(GameCanvas.isLeftPressed())
        {
            cursorOffset = wrapIndex(cursorOffset, 1, -1);
        } else
        if(GameCanvas.isRightPressed())
        {
            cursorOffset = wrapIndex(cursorOffset, 1, 1);
        } else
        if(GameCanvas.hasPlayer() || GameScreen.isPressed(9, true))
        {
          
                // Total cost is buttonX times cursorX. Gold is checked before any item is added,
                // so a failed purchase changes nothing.
                if(GameCanvas.camp.gold >= buttonX * cursorX)
                {
                    if(item instanceof GearEntry)
                    {
                        GameCanvas.camp.addItem(((GearEntry)item).id, cursorX);
                    } else
                    if(item instanceof ItemEntry2)
                    {
                        GameCanvas.camp.addItem(((ItemEntry2)item).id, cursorX);
                    }
                    GameCanvas.camp.gold -= buttonX * cursorX;
                    // Price and quantity are reset so the next entry starts from a quantity of 1.
                    buttonX = 0;
                    cursorX = 1;
                    GameCanvas.instance.showMessageFull("\u8D2D\u4E70\u6210\u529F", (byte)0, (byte)0, false);
                    mode = 36;
                } else
                {
                    GameCanvas.instance.showMessageFull("\u91D1\u94B1\u4E0D\u8DB3", (byte)0, (byte)0, false);
                }
            
        } else
        if(GameScreen.isPressed(10, true))
        {
            cursorX = 1;
            mode = 36;
        }
    }

    //选择要出售的物品
    public void openEquipMenu()
    {
        listCursor.reset();
        refreshAttrTip();
        if(GameCanvas.hasPlayer() || GameScreen.isPressed(9, true))
        {
            mode = 39;
        } else
        if(GameScreen.isPressed(10, true))
        {
            previewPanel = null;
            mode = 35;
        }
    }

    //卖出
    public void confirmSale()
    {
        final Object item = getSelectedEntry();
        int quantity = 0;
        if(item instanceof GearEntry)
        {
            quantity = GameCanvas.camp.getItemCount(((GearEntry)item).id);
        } else
        if(item instanceof ItemEntry2)
        {
            quantity = GameCanvas.camp.getItemCount(((ItemEntry2)item).id);
        }
        // Quantity is bounded by the count held. Holding 37, the tens step is allowed while
        // cursorX < 30: 25 goes to 35, and 29 goes to 39, which is clamped to 37.
        if(GameCanvas.isUpPressed())
        {
            if(cursorOffset == 0)
            {
                if(cursorX < quantity / 10 * 10)
                {
                    cursorX += 10;
                    if(cursorX > quantity)
                    {
                        cursorX = quantity;
                    }
                }
            } else
            if(cursorOffset == 1 && cursorX < quantity)
            {
                cursorX++;
            }
        } else
        if(GameCanvas.isDownPressed())
        {
            if(cursorOffset == 0)
            {
                if(cursorX >= 10)
                {
                    cursorX -= 10;
                }
            } else
            if(cursorOffset == 1 && cursorX > 1)
            {
                cursorX--;
            }
        } else
        if(GameCanvas.isLeftPressed())
        {
            cursorOffset = wrapIndex(cursorOffset, 1, -1);
        } else
        if(GameCanvas.isRightPressed())
        {
            cursorOffset = wrapIndex(cursorOffset, 1, 1);
        } else
        if(GameCanvas.hasPlayer() || GameScreen.isPressed(9, true))
        {
            int price = 0;
            if(item instanceof GearEntry)
            {
                GameCanvas.camp.addItem(((GearEntry)item).id, -cursorX);
                price = ((GearEntry)item).price;
            } else
            if(item instanceof ItemEntry2)
            {
                GameCanvas.camp.addItem(((ItemEntry2)item).id, -cursorX);
                price = ((ItemEntry2)item).price;
            }
            // Gold grows by buttonX times cursorX, not by the entry's price field.
            GameCanvas.camp.gold += buttonX * cursorX;
            // With a positive price the entry stays listed. Otherwise it is removed from
            // candidates and the cursor count is shrunk to match. An empty list returns to mode 35
            // instead of 37.
            if(price > 0)
            {
                cursorX = 1;
                GameCanvas.instance.showMessageFull("\u51FA\u552E\u6210\u529F", (byte)0, (byte)0, false);
                mode = 37;
            } else
            {
                candidates.removeElementAt(listCursor.getIndex());
                listCursor.setCount(candidates.size());
                refreshAttrTip();
                GameCanvas.instance.showMessageFull("\u51FA\u552E\u6210\u529F", (byte)0, (byte)0, false);
                buttonX = 0;
                cursorX = 1;
                if(candidates.isEmpty())
                {
                    mode = 35;
                } else
                {
                    mode = 37;
                }
            }
        } else
        if(GameScreen.isPressed(10, true))
        {
            cursorX = 1;
            mode = 37;
        }
    }

    //主菜单
    public void handleMainMenu()
    {
        if(GameCanvas.isUpPressed())
        {
            lineIndex = wrapIndex(lineIndex, mainMenuLabels.length - 1, -1);
        } else
        if(GameCanvas.isDownPressed())
        {
            lineIndex = wrapIndex(lineIndex, mainMenuLabels.length - 1, 1);
        } else
        if(GameCanvas.hasPlayer() || GameScreen.isPressed(9, true))
        {
            switch(lineIndex)
            {
            case 0:
            case 1:
                // Save and load share the same three-slot menu, and both are blocked while
                // flyEnabled2 is set.
                if(!GameCanvas.instance.flyEnabled2)
                {
                    final String[] labels = new String[3];
                    for(int i = 0; i < 3; i++)
                    {
                        if(GameCanvas.instance.hasRecord[i])
                        {
                            // A filled slot shows its record name followed by its time in
                            // parentheses. An empty slot shows emptyText.
                            labels[i] = (new StringBuffer()).append(GameCanvas.instance.recordNames[i]).append(" (").append(GameCanvas.instance.recordTimes[i]).append(")").toString();
                        } else
                        {
                            labels[i] = GameCanvas.emptyText;
                        }
                    }

                    // The slot menu sits one line spacing plus 5 pixels from the top and 50 pixels
                    // narrower than the screen.
                    final int menuY = GameScreen.font.getLineSpacing() + 5;
                    GameCanvas.instance.skillMenu = new CommandMenu(labels, GameScreen.width - 50, menuY, 3, GameScreen.font);
                    // Mode 30 leads to saving and mode 31 to loading; both handlers return to mode
                    // 6.
                    if(lineIndex == 0)
                    {
                        mode = 30;
                    } else
                    if(lineIndex == 1)
                    {
                        mode = 31;
                    }
                } else
                {
                    GameCanvas.instance.showMessageFull("\u5728\u865A\u7A7A\u5883\u4E2D\u65E0\u6CD5\u4F7F\u7528\u6B64\u529F\u80FD", (byte)0, (byte)0, false);
                }
                break;

            case 2:
                mode = 32;
                break;

            case 3:
            {
                int textX = 166;
                final int textY = 168;
                // Help text wraps at width 166 and is laid out from y 168.
                GameCanvas.instance.levelMenu = new ItemPreview("\u300a\u6e38\u620f\u4ecb\u7ecd\u300b\n\u7bab\u4e91\u67ab\u4e3a\u507f\u7236\u613f\uff0c\u6df1\u5c71\u7ec3\u5251\u5341\u5e74\uff0c\u7ec8\u7ec3\u6210\u7edd\u6280\u201c\u5929\u5916\u98de\u4ed9\u201d\uff0c\u51fa\u5c71\u540e\u6253\u8d25\u65e0\u6570\u9ad8\u624b\uff0c\u5374\u56e0\u513f\u5973\u79c1\u60c5\uff0c\u906d\u5230\u9677\u5bb3\uff0c\u6389\u843d\u5c71\u5d16\uff0c\u88ab\u5fc3\u5730\u5584\u826f\u7684\u5973\u5b69\u695a\u695a\u6240\u6551\uff0c\u695a\u695a\u5e2e\u52a9\u7bab\u4e91\u67ab\uff0c\u95ef\u8fc7\u91cd\u91cd\u96be\u5173\uff0c\u6700\u7ec8\u5927\u4ec7\u5f97\u62a5\uff0c\u4e0d\u60f3\u695a\u695a\u5374\u5931\u8e2a\u4e86\uff0c\u4e00\u4e2a\u66f4\u5927\u7684\u9634\u8c0b\u5373\u5c06\u63ed\u5f00\uff0c\u66f4\u591a\u7cbe\u5f69\u6545\u4e8b\uff0c\u5c3d\u5728\u5176\u4e2d\u3002\n\u300a\u6e38\u620f\u8bf4\u660e\u300b\n\u672c\u6e38\u620f\u91c7\u7528\u4f20\u7edfRPG\u6218\u6597\u5f62\u5f0f\uff0c\u901a\u8fc7\u4e3b\u89d2\u4e00\u6b65\u6b65\u7684\u63a2\u7d22\uff0c\u6700\u7ec8\u4e0e\u5fc3\u7231\u7684\u4eba\u7ed3\u5408\uff0c\u6d88\u706d\u90aa\u6076\uff0c\u62ef\u6551\u4e2d\u539f\u3002\n\u300a\u6e38\u620f\u5e2e\u52a9\u300b\n\u79fb\u52a8\uff1a\u65b9\u5411\u952e\u53ca2,4,6,8\u952e\nNPC\u5bf9\u8bdd\uff1a\u786e\u8ba4\u952e\u53ca5\u952e\n\u83dc\u5355\uff0c\u786e\u8ba4\uff1a\u5de6\u8f6f\u952e\n\u8fd4\u56de\uff0c\u8fdb\u5165\u5546\u573a\uff1a\u53f3\u8f6f\u952e\n\u98de\u884c\uff1a1\u952e\n\u67e5\u770b\u4efb\u52a1\uff1a7\u952e\n*\u952e\uff1a\u8fdb\u51fa\u865a\u7a7a\u5883", textX, GameScreen.font, whiteColor, (byte)1);
                GameCanvas.instance.levelMenu.layout(textY, GameScreen.font.getLineSpacing(), 1);
                mode = 33;
                break;
            }

            case 4:
                mode = 34;
                break;
            }
        } else
        if(GameScreen.isPressed(10, true))
        {
            mode = 0;
        }
    }

    //统计各套装的件数，返回匹配套装的八项加成
    public int[] countSetBonuses(Equipment[] equips)
    {
        final int numItems = equips.length;
        final int[] ids = new int[numItems];
        final int[] next = new int[numItems];
        final int[] count = new int[numItems];
        // Stays all zero when no table row matches. When several rows match, each match overwrites
        // the previous one rather than adding to it.
        final int[] finalArr = new int[8];
        for (int i5 = 0; i5 < numItems; i5++)
        {
            if (equips[i5] != null)
            {
                ids[i5] = equips[i5].groupId;
            } else {
                // -1 marks a null slot or a piece already counted.
                ids[i5] = -1;
            }
            next[i5] = 0;
            // -1 in count means no group was recorded at that position.
            count[i5] = -1;
        }

        int done = 0;
        int ix = 0;

        // Each pass takes the first uncounted group id, records it at position ix with its number
        // of pieces, and clears those slots to -1.
        do
        {
            int firstValid = 0;
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] != -1) {
                    firstValid = ids[i];
                    break;
                }
            }

            for (int i = 0; i < ids.length; i++) {
                if (firstValid == ids[i]) {
                    count[ix] = ids[i];
                    next[ix]++;
                    ids[i] = -1;
                }
            }

            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == -1) {
                    done++;
                }
            }
            ix++;
        }
        while (done < ids.length);
        for (int g = 0; g < count.length; g++) {
            if (count[g] != -1) {
                for (int h = 0; h < GameCanvas.triggerTable.length; h++) {
                    // The piece count must match exactly, so a row for 2 pieces does not fire when
                    // 3 pieces of that set are worn.
                    if (count[g] == GameCanvas.triggerTable[h].groupId && next[g] == GameCanvas.triggerTable[h].count) {
                        finalArr[0] = GameCanvas.triggerTable[h].bonus0;
                        finalArr[1] = GameCanvas.triggerTable[h].bonus1;
                        finalArr[2] = GameCanvas.triggerTable[h].bonus2;
                        finalArr[3] = GameCanvas.triggerTable[h].bonus3;
                        finalArr[4] = GameCanvas.triggerTable[h].bonus4;
                        finalArr[5] = GameCanvas.triggerTable[h].bonus5;
                        finalArr[6] = GameCanvas.triggerTable[h].bonus6;
                        finalArr[7] = GameCanvas.triggerTable[h].bonus7;
                    }
                }
            }
        }
        return finalArr;
    }

    //在0到max之间循环移动索引
    private int wrapIndex(int idx, int max, int step)
    {
        final int result = idx + step;
        if(step < 0)
        {
            return result >= 0 ? result : max;
        }
        return result <= max ? result : 0;
    }
}
