/*
 * Builds the menu download command that carries MAC data. The constructor walks a menu tree
 * depth-first, records each non-root node in visit order, and packs those records into one byte
 * payload. The walk fills container and menucontext, which serialize and getMenuContext read
 * afterwards. The request sends the timeout, node count, payload, a MAC index, a random value and
 * a MAC, and the response yields a LoadMenuResult.
 */
package com.newland.me.ui;

import com.newland.me.instruction.codec.ByteArrayCodec;
import com.newland.me.instruction.codec.IntCodec;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.module.common.lcd.LoadMenuResult;
import com.newland.mtype.module.common.lcd.menu.Menu;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.codec.EnumCodec;
import com.newland.mtypex.command.BaseCommand;
import com.newland.mtypex.meta.BaseResult;
import com.newland.mtypex.meta.CommandMeta;
import com.newland.mtypex.meta.PacketField;
import com.newland.mtypex.meta.ResponsePacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * <pre>
 * <b>{@link MacMenuPacker} 是菜单类Mac下方法中{@link Menu} Tlv封装辅助类,它负责将树形菜单
 * 序列化成字节数据.</b>
 * </pre>
 *
 */
@CommandMeta(code = {-95, 16}, response = MacMenuPacker.MacMenuPackerResult.class)
public class MacMenuPacker extends BaseCommand {
    /**
     * 内部类,用来描述树形菜单结构中的一个节点
     *
     */
    static class MacMenuRef {
        /**
         * Path of the node, built by appending the child's position, counted from 0, to the
         * parent's level; it is null for the root. For example, the third child of the first
         * top-level item gets "02".
         */
        private String level;
        private Menu menu;
        private String menuName;
        private String eCode;
        private boolean hasChild;

        MacMenuRef(String level, Menu menu) {
            this.level = level;
            this.menu = menu;
            this.menuName = menu.getMenuName();
            this.eCode = menu.getECode();
            // A node that is not a leaf is written with the HASCHILD flag, and addMenu walks its
            // submenus.
            this.hasChild = menu.isLeaf() ? false : true;
        }

        public String toString() {
            String levelFormat = level + ",";
            String menuFormat = menu + "]";
            return "menuref:[level:" + levelFormat + "menu:" + menuFormat;
        }
    }


    @ResponsePacket
    public static class MacMenuPackerResult extends BaseResult {

        @PacketField(description = "菜单下载结果", index = 1, maxLen = 1, minLen = 1, codec = MacMenuPackerResultType.class)
        private LoadMenuResult loadResult;

        public LoadMenuResult getLoadResult() {
            return loadResult;
        }
    }

    public static class MacMenuPackerResultType extends EnumCodec {
        public MacMenuPackerResultType() {
            super(LoadMenuResult.class, new byte[][]{});
        }
    }

    private static final int HASNOCHILD = 0;
    private static final int HASCHILD = 1;
    // Non-root nodes in pre-order, which is the order serialize writes them in.
    private List<MacMenuRef> container = new ArrayList<MacMenuRef>();
    // Menus keyed by eCode. When an eCode repeats, the map keeps only the last node, while
    // container still holds both.
    private HashMap<String, Menu> menucontext = new HashMap<String, Menu>();

    @PacketField(description = "", index = 0, maxLen = 1, minLen = 1, codec = IntCodec.class)
    private int timeout;

    @PacketField(description = "", index = 1, maxLen = 1, minLen = 1, codec = IntCodec.class)
    private int menuNum;

    @PacketField(description = "", index = 2, maxLen = 1024, codec = ByteArrayCodec.class)
    private byte[] menuPayload;

    @PacketField(description = "", index = 3, maxLen = 1, minLen = 1, codec = IntCodec.class)
    private int macIndex;

    @PacketField(description = "", index = 4, maxLen = 8, codec = ByteArrayCodec.class)
    private byte[] random;

    @PacketField(description = "", index = 5, maxLen = 8, codec = ByteArrayCodec.class)
    private byte[] mac;

    /**
     * 构造函数
     *
     * @param root  树形根节点
     * @param time  超时
     * @param unit  超时单位
     * @param index mac 索引
     * @param random  随机数
     * @param mac   mac
     */
    public MacMenuPacker(MenuRoot root, int index, byte[] random, byte[] mac, long time, TimeUnit unit) {
        super();
        // The walk must run first because menuNum and serialize both read the container it fills.
        // The root must be non-null, since MacMenuRef reads its name and code, but the root is not
        // stored itself. Example: a root with two children, the first of which has one child,
        // gives levels "0", "00" and "1" and menuNum 3.
        addMenu(new MacMenuRef(null, root));
        // The timeout is in whole seconds, truncated; 90000 milliseconds gives 90.
        timeout = (int) unit.toSeconds(time);
        menuNum = container.size();
        menuPayload = serialize();
        System.out.println("menuPayload" + Dump.getHexDump(menuPayload));
        // The MAC index, random value and MAC arrays are stored as given and follow the payload as
        // fields 3 to 5.
        this.macIndex = index;
        this.random = random;
        this.mac = mac;
    }


    /**
     * 遍历树形结构菜单并对其进行封装
     *
     * @param ref 树形菜单引用对象
     */
    private void addMenu(MacMenuRef ref) {
        // The root contributes only its children; it is neither listed nor keyed.
        if (!ref.menu.isRoot()) {
            container.add(ref);
            menucontext.put(ref.menu.getECode(), ref.menu);
        }
        if (ref.hasChild) {
            int i = 0;
            for (Menu current : ref.menu.getSubMenu()) {
                // The root's null level becomes an empty prefix, so top-level items get "0", "1"
                // and so on.
                MacMenuRef curRef = new MacMenuRef((ref.level == null ? "" : ref.level) + i, current);
                addMenu(curRef);
                i++;
            }
        }
    }

    private byte[] serialize() {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            // Each node becomes one record. The level is left-padded with '0' to four digits and
            // packed as BCD ("02" becomes "0002"). Then come a flag byte of 1 or 0, the name
            // length as four BCD digits, the name bytes, and the eCode left-padded with '0' to
            // five characters ("12" becomes "00012").
            for (MacMenuRef m : container) {
                // 1:ID
                out.write(ISOUtils.str2bcd(ISOUtils.padleft(m.level, 4, '0'), true));
                // 2:HASCHILD
                out.write(m.hasChild ? HASCHILD : HASNOCHILD);
                // 3:MENUNAME
                byte[] b;
                try {
                    b = m.menuName.getBytes("");
                } catch (UnsupportedEncodingException e) {
                    throw new DeviceRTException(-100, "not support GBK?", e);
                }
                // A name longer than 20 encoded bytes aborts the whole build with code -105.
                if (b.length > 20) {
                    throw new DeviceRTException(-105, "conotent length should be below to 20!" + b.length);
                }
                out.write(ISOUtils.intToBCD(b.length, 4, true));
                out.write(b);
                // 4:ECODE
                if (m.eCode.length() > 5) {
                    // An eCode longer than five characters aborts with -105 before any padding is
                    // applied.
                    throw new DeviceRTException(-105, "eCode length be below to 5!" + m.eCode.length());
                }
                out.write(ISOUtils.padleft(m.eCode, 5, '0').getBytes(""));
            }
            return out.toByteArray();
        } catch (DeviceRTException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceRTException(-105, "failed to serialze menu!", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public Map<String, Menu> getMenuContext() {
        // Returns a shallow copy of the map: callers can add or remove entries without touching
        // this command's map, but the Menu objects are shared.
        return (Map<String, Menu>) menucontext.clone();
    }
}
