// Stand-in for the pay-agent host framework's FeeInfo: an agent's fee file, i.e. its settings
// (AppId, AppKey, ...) and the items it sells.
package com.lanreLio;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeeInfo {
    private final Map<String, String> values = new HashMap<>();
    private final List<FeeItem> items = new ArrayList<>();

    /**
     * Reads {@code <FeeInfo><Name>value</Name>...<FeeItem id price code desc/>...</FeeInfo>}.
     */
    static FeeInfo parse(InputStream in) throws Exception {
        FeeInfo info = new FeeInfo();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG || parser.getDepth() != 2) {
                continue;
            }
            if ("FeeItem".equals(parser.getName())) {
                info.items.add(new FeeItem(Integer.parseInt(parser.getAttributeValue(null, "id")),
                        Integer.parseInt(parser.getAttributeValue(null, "price")),
                        parser.getAttributeValue(null, "code"), parser.getAttributeValue(null, "desc")));
            } else {
                info.values.put(parser.getName(), parser.nextText().trim());
            }
        }
        return info;
    }

    public String getValue(String name) {
        return values.get(name);
    }

    // The item with this id and price, else the first with this id, else null
    public FeeItem getFeeItem(int payId, int price) {
        FeeItem byId = null;
        for (FeeItem item : items) {
            if (item.id == payId) {
                if (item.price == price) {
                    return item;
                }
                if (byId == null) {
                    byId = item;
                }
            }
        }
        return byId;
    }

    public static class FeeItem {
        private final int id;
        private final int price;
        private final String code;
        private final String desc;

        FeeItem(int id, int price, String code, String desc) {
            this.id = id;
            this.price = price;
            this.code = code;
            this.desc = desc;
        }

        // In fen
        public int getPrice() {
            return price;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }
}
