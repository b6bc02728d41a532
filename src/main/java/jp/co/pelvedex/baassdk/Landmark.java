/*
 * Holds one landmark's ID, name, coordinates and radius. distance is transient, so Java
 * serialization and Gson skip it.
 */
package jp.co.pelvedex.baassdk;

/**
 * ランドマークの情報格納モデル
 */
public class Landmark {
    /** ID */
    public String id;
    /** 名前 */
    public String name;
    /** 緯度 */
    public double lat;
    /** 経度 */
    public double lon;
    /** 半径 */
    public int  rad;
    /** 距離用変数 */
    public transient double distance; // 距離メモリ

    /**
     * Omits id and distance, e.g. "name:A lat:35.0 lon:139.0 rad:100".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb
            .append("name:").append(this.name)
            .append(" lat:").append(this.lat)
            .append(" lon:").append(this.lon)
            .append(" rad:").append(this.rad);

        return sb.toString();
    }
}
