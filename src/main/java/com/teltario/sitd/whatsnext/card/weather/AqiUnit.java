/*
 * Lists the air-quality pollutants, each with a display name and two unit strings. Each constant
 * also holds mutable reading state (value, location, siteName) that callers set. Enum constants
 * are single shared instances, so that state is global to the process and the last write wins.
 * updateSiteName finds a station through two parallel name arrays. toString and getTitle pick the
 * Taiwan or overseas unit and the PSI or AQI title from location.
 */
package com.teltario.sitd.whatsnext.card.weather;

import android.content.Context;
import android.text.TextUtils;

import com.teltario.sitd.whatsnext.R;

import java.util.Locale;

public enum AqiUnit {
    PM25("PM2.5", "μg/m³", "μg/m³"),
    PM10("PM10", "μg/m³", "μg/m³"),
    O3("O₃", "ppb", "μg/m³"),
    CO("CO", "ppm", "mg/m³"),
    SO2("SO₂", "ppb", "μg/m³"),
    NO2("NO₂", "ppb", "μg/m³");

    /**
     * Raw text of the reading; getDisplayValue replaces anything that is not made of digits and
     * dots with "--".
     */
    private String value = "";

    // 0:keelung, 1:xizhi, 2:wanli, 3:xindian, 4:tucheng, 5:banqiao, 6:xinzhuang,
    // 7:cailiao, 8:linkou, 9:tamsui, 10:shilin, 11:zhonshan, 12:wanhuan, 13:guting,
    // 14:songshan, 15:datong, 16:taoyuan, 17:dayuan, 18:guanying, 19:pingzhen,
    // 20:longtan, 21:hukou, 22:zhudong, 23:hsinchu, 24:touifen, 25:miaoli, 26:sanyi,
    // 27:fengyuan, 28:shalu, 29:dali, 30:zhonming, 31:xitun, 32:changhua, 33:xianxi,
    // 34:erlin, 35:nantou, 36:douliu, 37:lunbei, 38:xingang, 39:puzi, 40:taixi, 41:chiyi,
    // 42:xinying, 43:shanhua, 44:annan, 45:tainan, 46:meinung, 47:qiaotou, 48:renwu,
    // 49:fengshan, 50:daliau, 51:linyuan, 52:nanzi, 53:zuoying, 54:qianjin, 55:qianzhen,
    // 56:xiaogang, 57:pingtung, 58:chaozhou, 59:hengchun, 60:taitung, 61:hualien,
    // 62:yangming, 63:yilan, 64:dongshan, 65:sanchong, 66:zhongli, 67:zhushan, 68:yonghe,
    // 69:fuxing, 70:puli, 71:mazu, 72:kinmen, 73:magong, 74:guanshan, 75:mailiao
    private String siteName = "";
    /**
     * -1 means unset. Only 13 selects the Taiwan unit and the PSI title; every other value,
     * including 14, takes the overseas unit and the AQI title.
     */
    private int location = -1;
    /**
     * Parallel to STATION_NAME_CHT: the same index names the same station, and both hold 76
     * entries.
     */
    private String[] STATION_NAME_EN = {
            "Keelung", "Xizhi", "Wanli", "Xindian", "Tucheng",
            "Banqiao", "Xinzhuang", "Cailiao", "Linkou", "Tamsui",
            "Shilin", "Zhongshan", "Wanhua", "Guting", "Songshan",
            "Datong", "Taoyuan", "Dayuan", "Guanyin", "Pingzhen",
            "Longtan", "Hukou", "Zhudong", "Hsinchu", "Toufen",
            "Miaoli", "Sanyi", "Fengyuan", "Shalu", "Dali",
            "Zhongming", "Xitun", "Changhua", "Xianxi", "Erlin",
            "Nantou", "Douliu", "Lunbei", "Xingang", "Puzi",
            "Taixi", "Chiayi", "Xinying", "Shanhua", "Annan",
            "Tainan", "Meinong", "Qiaotou", "Renwu", "Fengshan",
            "Daliao", "Linyuan", "Nanzi", "Zuoying", "Qianjin",
            "Qianzhen", "Xiaogang", "Pingtung", "Chaozhou", "Hengchun",
            "Taitung", "Hualien", "Yangming", "Yilan", "Dongshan",
            "Sanchong", "Zhongli", "Zhushan", "Yonghe", "Fuxing",
            "Puli", "Matsu", "Kinmen", "Magong", "Guanshan", "Mailiao"
    };

    private String[] STATION_NAME_CHT = {
            "基隆", "汐止", "萬里", "新店", "土城",
            "板橋", "新莊", "菜寮", "林口", "淡水",
            "士林", "中山", "萬華", "古亭", "松山",
            "大同", "桃園", "大園", "觀音", "平鎮",
            "龍潭", "湖口", "竹東", "新竹", "頭份",
            "苗栗", "三義", "豐原", "沙鹿", "大里",
            "忠明", "西屯", "彰化", "線西", "二林",
            "南投", "斗六", "崙背", "新港", "朴子",
            "臺西", "嘉義", "新營", "善化", "安南",
            "臺南", "美濃", "橋頭", "仁武", "鳳山",
            "大寮", "林園", "楠梓", "左營", "前金",
            "前鎮", "小港", "屏東", "潮州", "恆春",
            "臺東", "花蓮", "陽明", "宜蘭", "冬山",
            "三重", "中壢", "竹山", "永和", "復興",
            "埔里", "馬祖", "金門", "馬公", "關山", "麥寮"
    };
    private String name;
    private String taiwanUnit;
    private String overseaUnit;

    AqiUnit(String name, String taiwanUnit, String overseaUnit) {
        this.name = name;
        this.taiwanUnit = taiwanUnit;
        this.overseaUnit = overseaUnit;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setLocation(int value) {
        this.location = value;
    }

    /**
     * Scans every entry for an exact match on the Traditional Chinese name. For example, "板橋" is
     * found at index 5 and gives "Banqiao" in a non-Chinese locale. If nothing matches, siteName
     * keeps its earlier value.
     */
    public void updateSiteName(Context context, String siteNameCHT) {
        boolean isChinese = isChineseLocale(context);
        for (int i = 0; i < STATION_NAME_CHT.length; i++) {
            if (STATION_NAME_CHT[i].equals(siteNameCHT)) {
                if (isChinese) {
                    siteName = STATION_NAME_CHT[i];
                } else {
                    siteName = STATION_NAME_EN[i];
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        String v = getDisplayValue();
        if (location == 13) {
            return v + taiwanUnit;
        } else if (location == 14) {
            return v + overseaUnit;
        }

        return v + overseaUnit;
    }

    private String getDisplayValue() {
        // For example, "12.5" becomes "125" once the dots are removed; that is all digits, so
        // "12.5" is shown. "N/A" and "" both show as "--".
        return TextUtils.isEmpty(value) ? "--" : TextUtils.isDigitsOnly(value.replaceAll("\\.", "")) ? value : "--";
    }

    public String getTitle(Context context) {
        if (location == 13) {
            return context.getResources().getString(R.string.psi);
        } else if (location == 14) {
            return context.getResources().getString(R.string.aqi);
        }

        return context.getResources().getString(R.string.aqi);
    }

    private boolean isChineseLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Only the language code is compared, so any Chinese language tag counts as Chinese
        // whatever its region or script.
        if (Locale.TRADITIONAL_CHINESE.getLanguage().equals(language) ||
            Locale.SIMPLIFIED_CHINESE.getLanguage().equals(language)) {
            return true;
        }
        return false;

    }

    public String formatTitleWithValue(Context context, int value) {
        // The result is the title text, a colon, then the number, with no spacing.
        return getTitle(context) + ":" + value;
    }

    public String getSiteLabel(Context context) {
        // Empty until updateSiteName has matched a station.
        return !TextUtils.isEmpty(siteName) ?
                context.getString(R.string.aqi_site) + ":" + siteName : "";
    }
}
