/*
 * Converts a line-based print command script into an HTML receipt page styled by an external
 * stylesheet. buildHtml registers one handler per command word in a map, writes the page head,
 * then reads the script line by line and dispatches each line by the first element it splits into.
 * Lines with no handler are shown escaped and struck through. The !yspace, !gray, !barcode and
 * !qrcode handlers only change a shared PrintConfig, while the * handlers append markup that reads
 * it, so a setting affects only lines after it. Barcodes and QR codes are drawn by BarcodeBitmaps
 * and inlined as PNG data URIs.
 */
package com.chinaums.xgdswipe.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.zxing.BarcodeFormat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

public final class PosPrintUtils {

    private final String tag = "PosPrintUtils";
    /**
     * Static, so every instance shares it. The Context constructor overwrites it, and toHtml and
     * the code handlers use whichever Context was set last.
     */
    static Context context;

    /**
     * Null or blank input returns an empty string without building a page. Otherwise each call
     * builds from a fresh instance, and all handler state lives in locals of buildHtml.
     */
    public static String toHtml(String cmd) {
        if (cmd == null || cmd.trim().length() == 0) {
            return "";
        }

        PosPrintUtils crt2 = new PosPrintUtils(context);

        return crt2.buildHtml(cmd);
    }

    public PosPrintUtils() {
    }

    public PosPrintUtils(Context context) {
        this.context = context;
    }

    public String buildHtml(String cmd) {

        // current holds the settings as commands change them. previous is a one-time snapshot
        // taken when the wrapper div opens, and text spans add gray or yspace classes only where
        // current differs from it. Example: the defaults give the wrapper gray-5; if a later !gray
        // line sets grayLevel to 3, the following spans carry gray-3.
        final Map<String, CommandHandler> handlers = new HashMap<String, CommandHandler>();
        final PrintConfig current = new PrintConfig();
        final PrintConfig previous = new PrintConfig();
        final StringBuilder sb = new StringBuilder();
        // 文本行指令
        handlers.put("*text", new CommandHandler() {
            @Override
            public void handle(String cmd) {
                // The line is split on spaces into at most three parts: the command word, a class
                // name, and the remaining text, which may itself contain spaces.
                String[] parameters = cmd.replaceFirst("", " ").split(" ", 3);
                // A class name that fails the check throws. execute catches and logs the
                // exception, and because nothing has been appended yet, the line leaves no output.
                if (!parameters[1].matches("")) {
                    throw new IllegalArgumentException("");
                }
                if (parameters.length > 2) {
                    String[] segs = parameters[2].replaceFirst("", "").split("", 2);
                    segs[0] = TextUtils.htmlEncode(segs[0]).replaceAll("", "&ensp;");
                    // The text is cut into alternating runs, and each run becomes its own span so
                    // the two kinds can be styled differently.
                    String[] outs = interleaveSegments(segs[0]);
                    sb.append("<div class='" + TextUtils.htmlEncode(parameters[1]) + "'>");
                    for (int i = 0; i < outs.length; i++) {
                        sb.append("<span class='");
                        // The first character of a run decides its class: a match takes leftClass,
                        // and anything else takes rightClass.
                        if (matchesCharPattern(outs[i].charAt(0))) {
                            sb.append("").append(current.leftClass);
                        } else {
                            sb.append("").append(current.rightClass);
                        }
                        if (current.grayLevel.length() > 0 && !current.grayLevel.equals(previous.grayLevel)) {
                            sb.append(" gray-").append(current.grayLevel);
                        }
                        if (current.ySpace.length() > 0 && !current.ySpace.equals(previous.ySpace)) {
                            sb.append(" yspace-").append(current.ySpace);
                        }
                        sb.append("'>");
                        sb.append(String.valueOf(outs[i]));
                        sb.append("</span>");
                    }
                    sb.append("</div>");
                    // An optional second part of the text is rendered the same way into a separate
                    // div with class r.
                    if (segs != null && segs.length > 1 && !"".equals(segs[1])) {
                        segs[1] = TextUtils.htmlEncode(segs[1]).replaceAll("", "&ensp;");
                        String[] outs2 = interleaveSegments(segs[1]);
                        sb.append("<div class='r'>");
                        for (int i = 0; i < outs2.length; i++) {
                            sb.append("<span class='");
                            if (matchesCharPattern(outs2[i].charAt(0))) {
                                sb.append("").append(current.leftClass);
                            } else {
                                sb.append("").append(current.rightClass);
                            }
                            if (current.grayLevel.length() > 0 && !current.grayLevel.equals(previous.grayLevel)) {
                                sb.append(" gray-").append(current.grayLevel);
                            }
                            if (current.ySpace.length() > 0 && !current.ySpace.equals(previous.ySpace)) {
                                sb.append(" yspace-").append(current.ySpace);
                            }
                            sb.append("'>");
                            sb.append(String.valueOf(outs2[i]));
                            sb.append("</span>");
                        }
                        sb.append("</div>");
                    }
                } else {
                    sb.append("<p class='").append(TextUtils.htmlEncode(parameters[1])).append("'>");
                    sb.append("");
                    sb.append("");
                }
                sb.append("");
            }
        });
        /*
         * 打印暂停指令
         */
        handlers.put("*pause", new CommandHandler() {
            @Override
            public void handle(String cmd) {
            }
        });
        /*
         * 图片，分割符"*"，#，BASE64
         */
        handlers.put("*image", new CommandHandler() {
            @Override
            public void handle(String cmd) {
                // The image line is expected to yield at least four parts: command, class, a W*H
                // size and the source.
                String[] attrs = cmd.split("");
                String[] dimension = attrs[2].split("\\*");

                String html = null;

                // A leading # names an element id. For size 120*40, the paragraph is 40 high, and
                // the span fills its width with the background scaled to 120 by 40.
                if (attrs[3].startsWith("#")) {
                    String id = attrs[3].substring(1);
                    html = String.format("<p class='%s' style='height:%s'><span id='%s' " + "style='width:%s;height:%s;background-size:%s %s'></span></p>",
                            TextUtils.htmlEncode(attrs[1]), TextUtils.htmlEncode(dimension[1] + ""), TextUtils.htmlEncode(id), "100%",
                            TextUtils.htmlEncode(dimension[1] + ""), TextUtils.htmlEncode(dimension[0] + ""), TextUtils.htmlEncode(dimension[1] + ""));
                } else {
                    // Otherwise the source is inline data. Its prefix is rewritten to a bitmap
                    // data URI before it goes into an img tag sized W by H.
                    attrs[3] = attrs[3].replace("data:base64;", "data:image/bmp;base64,");
                    html = String.format("<p class='%s'><img src='%s' width='%s' height='%s'/></p>",
                            TextUtils.htmlEncode(attrs[1]), TextUtils.htmlEncode(attrs[3]),
                            TextUtils.htmlEncode(dimension[0]), TextUtils.htmlEncode(dimension[1]));
                }
                sb.append(html).append("\n");
            }
        });
        /*
         * 走纸跳线
         */
        handlers.put("*line", new CommandHandler() {
            @Override
            public void handle(String cmd) {
                sb.append("").append("\n");
            }
        });
        /**
         * 换行指令
         */
        handlers.put("*feedline", new CommandHandler() {
            @Override
            public void handle(String cmd) {
                // The count must be an integer. The loop runs feed times, so zero or a negative
                // count adds nothing. A non-number throws NumberFormatException, which execute
                // logs.
                int feed = Integer.parseInt(cmd.split("")[1]);
                while (feed-- > 0) {
                    sb.append("");
                }
            }
        });
        /*
         * 颗粒指令，默认设置
         */
        handlers.put("", new CommandHandler() {
            @Override
            public void handle(String cmd) {
                String[] segs = cmd.split("");
                current.leftClass = TextUtils.htmlEncode(segs[1]);
            }
        });
        handlers.put("", new CommandHandler() {
            @Override
            public void handle(String cmd) {
                String[] segs = cmd.split("");
                current.rightClass = TextUtils.htmlEncode(segs[1]);
            }
        });
        handlers.put("!yspace", new CommandHandler() {
            @Override
            public void handle(String cmd) {
                String[] segs = cmd.split("");
                current.ySpace = TextUtils.htmlEncode(segs[1]);
            }
        });
        handlers.put("!gray", new CommandHandler() {
            @Override
            public void handle(String cmd) {
                String[] segs = cmd.split("");
                current.grayLevel = TextUtils.htmlEncode(segs[1]);
            }
        });
        handlers.put("!barcode", new CommandHandler() {
            @Override
            public void handle(String cmd) {
                // Sets imageHeight, the displayed height of later *barcode images. A non-numeric
                // height throws and leaves imageHeight unchanged.
                String[] segs = cmd.split("");
                current.codeType = segs[1];
                current.imageHeight = Integer.parseInt(segs[2]);
            }
        });
        handlers.put("!qrcode", new CommandHandler() {
            @Override
            public void handle(String cmd) {
                String[] segs = cmd.split("");
                // codeSize is the pixel size at which later codes of both kinds are generated, and
                // the shown size of QR codes.
                current.codeSize = Integer.parseInt(segs[1]);
                current.qrLevel = segs[2];
            }
        });
        /*
         * 条码图片打印指令
         */
        handlers.put("*barcode", new CommandHandler() {
            @Override
            public void handle(String cmd) {
                String[] attrs = cmd.split("");
                // The CODE_128 bitmap is generated as a codeSize square (100 by default) but shown
                // at imageWidth by imageHeight (256 by 64 by default), so the page stretches it.
                // attrs[2] is both the encoded content and the tooltip.
                Bitmap bmp = BarcodeBitmaps.createCodeBitmap(context, attrs[2], BarcodeFormat.CODE_128, current.codeSize, current.codeSize, false);
                String html = String.format("<p class='%s'><img src='%s' width='%s' height='%s' title='%s'/></p>",
                        TextUtils.htmlEncode(attrs[1]), toDataUri(bmp), current.imageWidth, current.imageHeight, TextUtils.htmlEncode(attrs[2]));
                sb.append(html).append("\n");
            }
        });
        /*
         * 二维码图片打印指令
         */
        handlers.put("*qrcode", new CommandHandler() {
            @Override
            public void handle(String cmd) {
                String[] attrs = cmd.split("");
                // QR codes are generated at codeSize and shown at codeSize on both axes.
                Bitmap bitmap = BarcodeBitmaps.createCodeBitmap(context, attrs[2], BarcodeFormat.QR_CODE, current.codeSize, current.codeSize, false);
                String html = String.format("<p class='%s'><img src='%s' width='%s' height='%s' title='%s'/></p>",
                        TextUtils.htmlEncode(attrs[1]), toDataUri(bitmap), current.codeSize, current.codeSize, TextUtils.htmlEncode(attrs[2]));
                sb.append(html).append("\n");
            }
        });
        // Scanner.hasNext looks for another token, so lines after the last non-blank one are never
        // read, while blank lines between commands are.
        Scanner scanner = new Scanner(cmd);
        sb.append("<!DOCTYPE html>\n<html>\n<head>\n");
        sb.append("<meta charset=\"UTF-8\">\n");
        // A fixed 384-pixel viewport with scaling disabled keeps the page at one width.
        sb.append("<meta name=\"viewport\" content=\"width=384," +
                "minimum-scale=1.0,maximum-scale=1.0,initial-scale=1.0,user-scalable=no\">\n");
        sb.append("<title>签购单</title>\n");
        sb.append("<link href=\"posprint1.css\" rel=\"stylesheet\">\n");
        sb.append("</head>\n");
        sb.append("<body>\n");
        // flag stays true until the first line starting with *, which opens the single wrapper
        // div. Settings lines before that line shape the wrapper's classes.
        boolean flag = true;
        while (scanner.hasNext()) {
            String line = scanner.nextLine();
            if (flag && line.startsWith("*")) {
                flag = false;
                sb.append("<div class='l");
                if (current.leftClass.length() > 0) {
                    sb.append("");
                    sb.append(current.leftClass);
                }
                if (current.rightClass.length() > 0) {
                    sb.append("");
                    sb.append(current.rightClass);
                }
                if (current.grayLevel.length() > 0) {
                    sb.append(" gray-");
                    sb.append(current.grayLevel);
                }
                if (current.ySpace.length() > 0) {
                    sb.append(" yspace-");
                    sb.append(current.ySpace);
                }
                // The snapshot is taken once; the text spans compare later setting changes against
                // it.
                previous.copyFrom(current);
                sb.append("'>");
                sb.append("\n");
            }
            String segment = line.split("")[0];
            if (handlers.containsKey(segment)) {
                CommandHandler handler = handlers.get(segment);
                // The loop calls execute rather than handle, so a failing line is logged and
                // skipped instead of aborting the whole page.
                handler.execute(line);
            } else {
                // Unknown commands stay visible: they are escaped so their text cannot become
                // markup, then wrapped in del.
                sb.append("<p><del>");
                sb.append(TextUtils.htmlEncode(line));
                sb.append("</del></p>");
                sb.append("\n");
            }
        }
        // Repeatedly cuts the tail from the last occurrence of the marker while that occurrence
        // starts exactly five characters before the end.
        while (sb.lastIndexOf("") == sb.length() - 5) {
            sb.delete(sb.lastIndexOf(""), sb.length());
        }
        // The wrapper div is closed only if one was opened, so a script with no * line yields a
        // page without it.
        if (!flag) {
            sb.append("</div>\n");
        }
        sb.append("</body>\n</html>");
        // The full generated page goes to the log.
        SwipeLogger.log("PosPrintUtils", "deviceServiceEngine:" + sb);
        return sb.toString();
    }


    /**
     * A non-static inner class, so the anonymous handlers in buildHtml can call this instance's
     * matchesCharPattern.
     */
    abstract class CommandHandler {
        /**
         * Declared final so no handler can bypass the catch. Any Exception from handle is logged
         * with the failing command as the tag, and output that handler already appended stays in
         * the page.
         */
        public final void execute(String cmd) {
            try {
                this.handle(cmd);
            } catch (Exception e) {
                Log.e("指令解析出错：" + cmd, "" + e);
            }
        }

        // 如果handle方法中广泛使用异常抛出机制，无需专门配制try-catch逻辑了。
        protected abstract void handle(String cmd);
    }

    /**
     * The private constructor means only PosPrintUtils creates configs. The defaults below are
     * what a script sees before any setting command.
     */
    static class PrintConfig implements Cloneable {

        // 打印配置参数
        String leftClass = "";
        String rightClass = "";
        String grayLevel = "5";
        String ySpace = "6";
        String codeType = "2";
        int imageHeight = 64;
        int imageWidth = 256;
        int codeSize = 100;
        String qrLevel = "2";

        private PrintConfig() {
        }

        /**
         * Copies every field by assignment. Strings are immutable, so later changes to src do not
         * reach this copy.
         */
        public void copyFrom(PrintConfig src) {
            this.leftClass = src.leftClass;
            this.rightClass = src.rightClass;
            this.grayLevel = src.grayLevel;
            this.ySpace = src.ySpace;
            this.codeType = src.codeType;
            this.imageHeight = src.imageHeight;
            this.imageWidth = src.imageWidth;
            this.codeSize = src.codeSize;
            this.qrLevel = src.qrLevel;
        }
    }

    // 将位图编码为可嵌入页面的图片数据
    private static String toDataUri(Bitmap bmp) {
        // PNG is lossless, so the quality argument 100 has no effect. NO_WRAP keeps the Base64 on
        // one line so it fits inside an HTML attribute.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    // 判定单个字符是否匹配字符规则
    private boolean matchesCharPattern(char test) {
        // The result chooses between leftClass and rightClass for a run in the text handler.
        return Pattern.compile("").matcher(String.valueOf(test)).matches();
    }

    /**
     * 双侧交叉对齐抽取
     */
    public static String[] interleaveSegments(String seg) {
        // The text is split two ways, one yielding each kind of run, and empty pieces are dropped.
        String[] segs1 = removeEmpty(seg.split(""));
        String[] segs2 = removeEmpty(seg.split(""));
        // Null comes back only when neither split yields a piece. If one side is empty, the other
        // is returned as it is.
        if (segs1.length == 0 && segs2.length == 0) {
            return null;
        } else if (segs1.length == 0) {
            return segs2;
        } else if (segs2.length == 0) {
            return segs1;
        } else {
            String[] out = new String[segs1.length + segs2.length];
            int first = 0;
            int second = 0;
            for (int i = 0; i < segs1.length + segs2.length; i++) {
                if (i % 2 == 0) {
                    // Whichever list starts with the text's first character leads and fills the
                    // even indexes. Example: runs [ab, cd] and [X] with text starting with a give
                    // [ab, X, cd]. The alternation needs the leading list to hold as many runs as
                    // the other, or one more.
                    if (seg.charAt(0) != segs1[0].charAt(0)) {
                        out[i] = segs2[second++];
                    } else {
                        out[i] = segs1[first++];
                    }
                } else {
                    if (seg.charAt(0) != segs1[0].charAt(0)) {
                        out[i] = segs1[first++];
                    } else {
                        out[i] = segs2[second++];
                    }
                }
            }
            return out;
        }
    }

    /**
     * 去除文本数组中所有的空字串
     */
    public static String[] removeEmpty(String[] segs) {
        // Keeps order and drops null and zero-length entries. An all-empty input gives an empty
        // array, never null.
        List<String> buffer = new ArrayList<String>();
        for (String seg : segs) {
            if (seg != null && seg.length() != 0) {
                buffer.add(seg);
            }
        }
        return buffer.toArray(new String[0]);
    }

}
