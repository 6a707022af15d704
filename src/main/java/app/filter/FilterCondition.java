/*
 * Holds one screening condition: a numeric type code, enabled and reversed flags, a parameter map
 * and a display description. read and write move these fields through a binary stream in one fixed
 * order: type, a description string, enabled, reversed, then the serialized params. The two
 * methods must stay in step. describe turns the type and its parameters into display text, passing
 * a per-type default to each ParamMap lookup. hasThresholdValue and isIntraday sort type codes
 * into groups. describe reads params without a null check, so params must be set before describing
 * a type that takes parameters.
 */
package app.filter;

import app.params.ParamMap;
import app.view.BinaryReader;
import app.view.BinaryWriter;

import java.util.Locale;

/**
 * Mutable holder whose public fields are set directly by callers or filled from a stream by read.
 */
public class FilterCondition {
    /**
     * Stored flag written and read back as one boolean.
     */
    public boolean enabled;
    /**
     * Stored flag written and read back right after enabled.
     */
    public boolean reversed;
    /**
     * Picks the branch describe uses and decides what hasThresholdValue and isIntraday return. A
     * code with no branch makes describe return the description field.
     */
    public int type;
    /**
     * Null until getParams, read with a non-empty string, or copyFrom sets it. copyFrom assigns
     * the reference, so two conditions can share one map.
     */
    public ParamMap params;
    /**
     * Fallback text returned by describe for unmatched codes. read does not assign it, so it keeps
     * its earlier value, which is null on a new instance.
     */
    public String description;

    /**
     * Leaves type at 0 and params null. Callers fill the fields directly or through read.
     */
    public FilterCondition(){

    }

    /**
     * c must not be null. The flags are copied and the map is shared by reference; type keeps this
     * object's own value. description is computed after params is assigned, so the text reflects
     * this type with c's parameters. Swapping the last two lines would describe with the old map.
     */
    public void copyFrom(FilterCondition c){
        this.enabled = c.enabled;
        this.reversed = c.reversed;
        this.params = c.params;
        this.description = this.describe();
    }


    /**
     * Creates an empty map on first use and keeps it attached, so later calls and write always get
     * a non-null map.
     */
    public ParamMap getParams() {
        if(params == null)
            params = new ParamMap();
        return params;
    }

    /**
     * Any Throwable, including the one from a null params, is swallowed and gives 0. A stored 0
     * therefore looks the same as a missing or unreadable value.
     */
    public float getFloatParam(String key){
        try{
            return (float) params.getDouble(key, 0);
        }catch(Throwable ex){
        }
        return 0;
    }


    /**
     * Same swallowing rule as getFloatParam: any failure returns 0.
     */
    public int getIntParam(String key){
        try{
            return params.getInt(key, 0);
        }catch(Throwable ex){
        }
        return 0;
    }

    /**
     * Plain membership test on type. It includes all six intraday codes from isIntraday plus many
     * daily ones. A code outside the list, such as 402, returns false.
     */
    public boolean hasThresholdValue(){
        return (type == 864)
                || (type == 863)
                || (type == 860)
                || (type == 861)
                || (type == 865)
                || (type == 862)
                || (type == 210)
                || (type == 211)
                || (type == 213)
                || (type == 860)
                || (type == 861)
                || (type == 450)
                || (type == 400)
                || (type == 500)
                || (type == 451)
                || (type == 401)
                || (type == 501)
                || (type == 522)
                || (type == 502)
                || (type == 503)
                || (type == 510)
                || (type == 522)
                || (type == 523)
                || (type == 520)
                || (type == 521)
                || (type == 504)
                || (type == 454)
                || (type == 524)
                || (type == 540)
                || (type == 541)
                || (type == 542)
                || (type == 543)
                || (type == 550)
                || (type == 555)
                || (type == 560)
                || (type == 580)
                || (type == 571)
                || (type == 562)
                || (type == 205)
                || (type == 526);

    }

    /**
     * True for exactly the six codes whose describe text starts with a 30m or H1 prefix chosen by
     * value_dt. Each of them also passes hasThresholdValue.
     */
    public boolean isIntraday(){
        return (type == 864)
        || (type == 863)

        || (type == 860)
        || (type == 861)

        || (type == 865)
        || (type == 862);
    }

    /**
     * Must mirror write field by field, since any skipped or extra read shifts every later field
     * in the stream. A null or empty params string leaves params as it was rather than clearing
     * it, so a reused instance keeps its old map.
     */
    public void read(BinaryReader dis) {
        type = dis.readInt();
        // stored description, ignored
        dis.readString();
        enabled = dis.readBoolean();
        reversed = dis.readBoolean();
        String str = dis.readString();
        if(str != null && str.length() > 0){
            params = ParamMap.parse(str);
        }
    }

    /**
     * Checks type against a chain of codes and returns the first matching text, falling through to
     * the description field. Calls without Locale.US format with the default locale, so decimals
     * like %.1f may print with a comma.
     */
    public String describe(){
        if(type == 541){
            // The floor of 10 applies to the text only; the map keeps the stored number. For
            // example, value 4 prints as "> 10m".
            int val = (int) params.getInt("value", 100);
            if(val < 10)
                val = 10;
            return String.format("Average trading value > %dm", val);
        }
        if(type == 543){
            float val = params.getFloat("value", 5);
            return String.format("*Trading speed ratio > %.1f(times)", val);
        }
        if(type == 540){
            // Floor of 1 for display, so value 0 prints "> 1K".
            int val = (int) params.getInt("value", 100);
            if(val < 1)
                val = 1;
            return String.format("Average volume of 5 days > %dK", val);
        }
        if(type == 542){
            // Both bounds default to 1, and a zero bound means open-ended. For example, value 0
            // and value2 50 give "0 -> 50.00", and value 2 with value2 0 gives "2.00k -> ∞".
            float minPrice = (float) params.getDouble("value", 1);
            float maxPrice = (float) params.getDouble("value2", 1);
            String str = null;
            if (minPrice == 0 && maxPrice == 0) {
                str = "Price range: 0 -> ∞";
            } else if (minPrice == 0) {
                str = String.format("Price range: 0 -> %.2f", maxPrice);
            } else if (maxPrice == 0) {
                str = String.format("Price range: %.2fk -> ∞", minPrice);
            } else {
                str = String.format("Price range: %.2fk -> %.2fk", minPrice, maxPrice);
            }
            return str;
        }
        if(type == 550){
            float val = (float) params.getDouble("value", 12);
            int ndays = (int) params.getInt("value2", 20);
            // The look-back clause appears only when value4 is positive. For example, value 12,
            // value2 20 and value4 0 give "Price range is 12.0% in 20 days; ".
            int backDays = (int) params.getInt("value4", 0);
            String str = null;
            if(backDays > 0)
                str = String.format("Price range is %.1f%% in %d days; look back %d days", val, ndays, backDays);
            else
                str = String.format("Price range is %.1f%% in %d days; ", val, ndays);
            return str;
        }
        if(type == 551){
            return "Volume is increasing";
        }
        if(type == 552){
            return "*Khối lượng tăng dần (3phiên)";
        }
        if(type == 553){
            return "Volume is drying out";
        }
        if(type == 554){
            return "*Giá chạm ngưỡng cản/hỗ trợ";
        }
        if(type == 555){
            float maxdistance = (float) params.getDouble("value", 10);
            int minDays = (int) params.getInt("value2", 25);
            return String.format("*Lình xình khoảng %.1f trong tối thiểu %d ngày", maxdistance, minDays);
        }
        // Three codes share one text. maType 0 selects SMA and any other number EMA, and a
        // positive value2 appends the window. For example, ma1 9, ma2 15, value2 3 and maType 1
        // give "EMA(9) cross above EMA(15) (3 days)".
        if(type == 210 || type == 211 || type == 213){
            int ma1 = (int) params.getInt("ma1", 9);
            int ma2 = (int) params.getInt("ma2", 15);
            int ndays = (int) params.getInt("value2", 0);
            // ma type
            int ma_type = (int) params.getInt("maType", 0);
            String type_share = (ma_type == 0? "SMA" : "EMA");
            if(ndays > 0){
                return String.format(Locale.US,"%s(%d) cross above %s(%d) (%d days)", type_share, ma1, type_share, ma2, ndays);
            }
            return String.format(Locale.US,"%s(%d) cross above %s(%d)", type_share, ma1, type_share, ma2);
        }
        if(type == 217){
            int ma1 = (int) params.getInt("ma1", 20);
            return String.format(Locale.US,"MA %d is flat or up", ma1);
        }
        if(type == 214){
            int ma1 = (int) params.getInt("ma1", 20);
            return String.format(Locale.US,"Price is falling to MA(%d)", ma1);
        }
        if(type == 234){
            int ma1 = (int) params.getInt("ma1", 20);
            int ma2 = (int) params.getInt("ma2", 35);
            return String.format(Locale.US,"Price is falling to MA%d-MA%d zone", ma1, ma2);
        }
        if(type == 310){
            int ma1 = (int) params.getInt("ma1", 9);
            int ma2 = (int) params.getInt("ma2", 15);
            int ndays = (int) params.getInt("value2", 0);
            int ma_type = (int) params.getInt("maType", 0);
            // The label stays MA whatever maType holds. Unlike the cross-above text, this one
            // prints "days" with no space after the count.
            String type_share = "MA";

            if(ndays > 0){
                return String.format(Locale.US,"%s(%d) cross below %s(%d) (%ddays)", type_share, ma1, type_share, ma2, ndays);
            }
            return String.format(Locale.US,"%s(%d) cross below %s(%d)", type_share, ma1, type_share, ma2);
        }
        if(type == 235){
            int val = (int) params.getInt("value", -70);
            // value2 defaults to 3, so the window clause shows unless a value of 0 or less is
            // stored.
            int ndays = (int) params.getInt("value2", 3);
            if(ndays > 0){
                return String.format(Locale.US,"CCI cross above %d in %d days", val, ndays);
            }else{
                return String.format(Locale.US,"CCI cross above %d", val);
            }
        }
        if(type == 236){
            float val = (float) params.getFloat("value", 0);
            int ndays = (int) params.getInt("value2", 3);
            if(ndays > 0){
                return String.format(Locale.US,"CMF cross above %.1f in %d days", val, ndays);
            }else{
                return String.format(Locale.US,"CMF cross above %.1f", val);
            }
        }
        if(type == 237){
            int ndays = (int) params.getInt("value2", 5);
            if(ndays > 0){
                return String.format(Locale.US,"CMF cross above MA3 in %d days", ndays);
            }else{
                return String.format(Locale.US,"CMF cross above MA3");
            }
        }
        if(type == 201){
            // value2 defaults to 10, so the "in: N days" form is shown unless the stored window is
            // 0 or less.
            int ndays = (int) params.getInt("value2", 10);
            if(ndays > 0){
                return String.format("MACD cross above Signal in: %d days", ndays);
            }
            return "MACD cross above Signal";
        }
        if(type == 670){
            int ndays = (int) params.getInt("value2", 10);
            if(ndays > 0){
                return String.format("PVO cross above Signal in: %d days", ndays);
            }
            return "PVO cross above Signal";
        }
        if(type == 202){
            return "MACD cross above Center line";
        }
        if(type == 203){
            return "*MACD: Histogram(i) - Histogram(i-1) > 0 (5 das)";
        }
        if(type == 301){
            return "MACD cross below Signal";
        }
        if(type == 302){
            return "MACD cross below Center";
        }
        if(type == 670){
            return "PVO cross above Center";
        }
        if(type == 205){
            return "Moku: Tenkan-sen (Conv) cross above Kijun-sen (Base)";
        }
        if(type == 230){
            return "Moku: Price cross above Kijun-sen (Base)";
        }
        if(type == 305){
            return "Moku: Tenkan-sen (Conv) cross below Kijun-sen (Base).";
        }
        if(type == 306){
            return "Moku: Price cross below Kijun-sen (Base).";
        }
        if(type == 215){
            return "PSAR is green";
        }
        if(type == 315){
            return "PSAR is red";
        }
        if(type == 216){
            return "VStop is green";
        }
        if(type == 316){
            return "VSTOP is red";
        }
        if(type == 220){
            return "Heiken candle is green";
        }
        if(type == 320){
            return "Heiken candle is red";
        }
        if(type == 231){
            return "ADX: DI+ cross above DI-";
        }
        if(type == 331){
            return "ADX: DI+ cross below DI-";
        }
        if(type == 504){
            // value is cut to an int for display, so a stored 25.7 shows as 25.
            return String.format("ADX is higher than: %d", (int)params.getInt("value", 0));
        }
        if(type == 240){
            return String.format("Bollinger Band is smaller than: %.1f", (float) params.getFloat("value", 10));
        }
        if(type == 242){
            return String.format("Moku cloud is smaller than: %.1f", (float) params.getFloat("value", 10));
        }
        if(type == 243){
            int ndays = (int) params.getInt("value2", 10);
            // A positive value2, defaulting to 10, picks the windowed text; 0 or less gives the
            // plain "above" text.
            return ndays> 0? String.format("Price is higher than Moku cloud in %d days",ndays) : "Price is above Moku cloud";
        }
        if(type == 244){
            return "Price is in Moku cloud";
        }
        if(type == 241){
            return "Price is close to or higher than BB center line";
        }
        if(type == 250){
            float val_g = params.getFloat("value", 3);
            return String.format("BB bands is parallel");
        }
        if(type == 400){
            int val = (int) params.getInt("value", 14);
            int ndays = (int) params.getInt("value2", 0);
            if(ndays > 0){
                return String.format("RSI is higher than: %d (%d days)", val, ndays);
            }
            return String.format("RSI is higher than: %d", val);
        }
        if(type == 510){
            float val = params.getFloat("value", 0.5f);
            int ndays = (int) params.getInt("value2", 0);
            if(ndays > 0){
                return String.format("StochRSI cross above MA3: (%d days)", ndays);
            }else{
                return String.format("StochRSI cross above MA3", ndays);
            }
        }
        if(type == 525){
            return "MCDX - Banker money is increasing";
        }
        if(type == 526){
            return String.format("MCDX - Banker money is higher than: %d", (int) params.getInt("value", 5));
        }
        if(type == 450){
            int val = (int) params.getInt("value", 30);
            int ndays = (int) params.getInt("value2", 0);
            if(ndays > 0){
                return String.format("RSI is smaller than: %d (%d days)", val, ndays);
            }
            return String.format("RSI is smaller than: %d", val);
        }
        if(type == 522){
            int val = (int) params.getInt("value", -50);
            int ndays = (int) params.getInt("value2", 0);
            if(ndays > 0){
                return String.format("William %%R is higher than: %d (%d days)", val, ndays);
            }
            return String.format("William %%R is higher than: %d", val);
        }
        if(type == 501){
            return "MFI is increasing";
        }
        if(type == 500){
            return "RSI is increasing";
        }
        if(type == 401){
            int val = (int) params.getInt("value", 30);
            int ndays = (int) params.getInt("value2", 0);
            if(ndays > 0){
                return String.format("MFI is higher than: %d (%d days)", val, ndays);
            }
            return String.format("MFI is higher than: %d", val);
        }
        if(type == 451){
            int val = (int) params.getInt("value", 30);
            int ndays = (int) params.getInt("value2", 0);
            if(ndays > 0){
                return String.format("MFI is smaller than: %d (%d days)", val, ndays);
            }
            return String.format("MFI is smaller than: %d", val);
        }
        if(type == 402){
            int val = (int) params.getInt("value", 10);
            return String.format("ROC is higher than: %d%%", val);
        }
        if(type == 452){
            int val = (int) params.getInt("value", 10);
            return String.format("ROC is smaller than: %d%%", val);
        }
        if(type == 502){
            // The day count comes from value here, not from value2 as in most crossover codes.
            int ndays = (int) params.getInt("value", 10);
            return String.format("ROC cross above SMA3 in: %d days", ndays);
        }
        if(type == 403){
            int val = (int) params.getInt("value", 30);
            return String.format("Full Stochastic is higher than: %d", val);
        }
        if(type == 453){
            int val = (int) params.getInt("value", 30);
            return String.format("Full Stochastic is smaller than: %d", val);
        }
        if(type == 524){
            int ndays = (int) params.getInt("value2", 10);
            if(ndays > 0){
                return String.format("StochasticRSI: MA3 cross above StochasticRSI: %d", ndays);
            }else{
                return String.format("StochasticRSI: MA3 cross above StochasticRSI");
            }
        }
        if(type == 232){
            // Window defaults to 66. The fallback literal is not passed through format, so its %
            // signs appear as written, while the formatted branch needs them doubled.
            int ndays = (int) params.getInt("value2", 66);
            if(ndays > 0){
                return String.format("Full Stochartic: %%K cross above %%D in %d days", ndays);
            }
            return "Full Stochartic: %K cross above %D";
        }
        if(type == 333){
            return "Full Stochartic: Overbought and %K cross below %D";
        }
        if(type == 560){
            int ndays = (int) params.getInt("value2", 66);
            int pct_from = (int) params.getInt("value", 10);
            int pct_to = (int) params.getInt("value3", 50);

            // A window below 1 is shown as 66, and params.put is called with 66 and "value2".
            // Describing these codes can therefore modify the map it reads, not only produce text.
            if(ndays < 1){
                ndays = 66;
                params.put(66,"value2");
            }
            return String.format("Price is decreasing in range [%d%%-%d%%] in %d days", pct_from, pct_to, ndays);
        }
        if(type == 580){
            int ndays = (int) params.getInt("value2", 66);
            // Same reset as the decreasing-range code: a window below 1 displays as 66 and
            // params.put is called.
            if(ndays < 1){
                ndays = 66;
                params.put(66,"value2");
            }
            int pct_from = (int) params.getInt("value", 10);
            int pct_to = (int) params.getInt("value3", 50);
            return String.format("Price is increasing in range [%d%%-%d%%] in %d days", pct_from, pct_to, ndays);

        }
        if(type == 571){
            int ndays = (int) params.getInt("value2", 66);
            // Same window reset to 66 as the two price-range codes above.
            if(ndays < 1){
                ndays = 66;
                params.put(66,"value2");
            }
            return String.format("Top changed: %d (days)", ndays);
        }
        if(type == 561){
            return "*Tích luỹ";
        }
        // candles stick
        if(type == 558){
            return "Candle: Doji";
        }
        if(type == 556){
            return "Candle: Long leg";
        }
        if(type == 565){
            return "Candle: Dragon fly/hammer and high volume";
        }
        if(type == 557){
            return "Candle: Grave stone";
        }
        if(type == 562){
            int val = (int) params.getInt("value2", 2);
            return String.format("Candle Green and Up in %d days", val);
        }
        if(type == 564){
            return "Candle: long Green or Hammer and high Volume";
        }
        if(type == 563){
            return "Candle: Doji and high Volume";
        }
        if(type == 566){
            return "Dragon fly candles";
        }
        if(type == 567){
            return "*Half Cup and Handle";
        }
        if(type == 568){
            return "*Candle abnormal: short candle + low_volume";
        }
        if(type == 569){
            return "Very short candles";
        }
        if(type == 570){
            return "*Candle: same levels";
        }
        if(type == 581){
            return  "*Remaining Buy > Sell";
        }
        if(type == 572)
        {
            // value supplies the MA length (default 5) and value2 the day count (default 3).
            int maIndex = (int) params.getInt("value", 5);
            int threshold = (int) params.getInt("value2", 3);
            return String.format("RS (Price/VNIndex) cắt MA(%d) trong vòng %d ngày", maIndex, threshold);
        }

        if(type == 585)
        {
            int m_dmaScore = (int) params.getInt("value", 22);
            float m_wickScore = params.getFloat("value2", 5);
            // Argument order is swapped relative to the keys: value2 is printed as the block
            // length and value as the day count.
            return String.format("Wyckoff PnF score: block-length: %.1f in %d days", m_wickScore, m_dmaScore);
        }
        if(type == 650)
        {
            return "Chỉ lọc các mã trong nhóm theo dõi";
        }
        if(type == 651)
        {
            return "*Pattern W";
        }
        if(type == 660) {
            return "*RRG Improving";
        }
        if(type == 661) {
            return "*RRG Improving & Leading";
        }
        if(type == 590){
            return "*Up then Adjust";
        }
        if(type == 591){
            return "*Zigzag - Up 100 then down 30->55";
        }
        if(type == 592){
            return "*Zigzag2 - Up 100 then down 30->55";
        }
        if(type == 700){
            return "*Gravity";
        }
        if(type == 701){
            float val = params.getFloat("value", 3);
            return String.format("*Biến động trong phiên: %.1f (p<2/3)", val);
        }
        if(type == 705){
            return "*Test lại đáy 1.5 tháng";
        }
        if(type == 710) {
            return "BW is Green";
        }
        if(type == 711) {
            return "BW is positive";
        }
        if(type == 712) {
            return "BW Accelerator is Green";
        }
        if(type == 713) {
            return "BW Twin peaks";
        }
        if(type == 851)
        {
            return  "Banker Fund: entry";
        }
        if(type == 852)
        {
            return "Banker Fund: increase position";
        }

        if(type == 864){
            // value_dt 1 selects the 30m prefix. Any other number, including the default 2,
            // selects H1. The codes below follow the same rule.
            int val = (int) params.getInt("value_dt",2);
            return val == 1? "30m: MACD cross above Signal" : "H1: MACD cross above Signal";
        }
        if(type == 863) {
            int val = (int) params.getInt("value_dt",2);
            return val == 1? "30m: BW is Green" : "H1: BW is Green";
        }

        // for hour
        if(type == 860 || type == 861){
            int ma1 = (int) params.getInt("ma1", 9);
            int ma2 = (int) params.getInt("ma2", 15);
            int val = (int) params.getInt("value_dt",2);
            return val == 1? String.format(Locale.US,"30m: MA %d cross above MA %d",ma1, ma2) :
                    String.format(Locale.US,"H1: MA %d cross above MA %d",ma1, ma2)
                    ;
        }
        if(type == 865){
            int val = (int) params.getInt("value_dt",2);
            return val == 1? "30m: MCDX is increasing" : "H1: MCDX is increasing";
        }
        if(type == 862){
            int val = (int) params.getInt("value_dt",2);
            // value is the RSI threshold, default 45, shown after the timeframe prefix.
            int val_g = (int) params.getInt("value",45);
            return val == 1? String.format("30m: RSI is higher than: %d", val_g) : String.format("H1: RSI is higher than: %d", val_g);
        }

        // Reached for any code without a branch, such as 0 on a fresh instance, and may return
        // null.
        return description;
    }

    /**
     * An empty string goes where read expects the description, so description text is never
     * persisted. getParams ensures there is a map to serialize, creating an empty one when params
     * is null.
     */
    public void write(BinaryWriter dos){
        dos.writeInt(type);
        dos.writeString("");
        dos.writeBoolean(enabled);
        dos.writeBoolean(reversed);
        dos.writeString(getParams().serialize());
    }


}
