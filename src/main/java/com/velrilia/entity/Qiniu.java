/*
 * Pairs a low and a high QiNiuEntity, each set and read on its own, and toString prints both.
 */
package com.velrilia.entity;

/**七牛Entity
 * login=》wealth=>qiniu
 */
public class Qiniu {
   private QiNiuEntity low;
   private QiNiuEntity high;
public QiNiuEntity getHigh() {
    return high;
}
public void setHigh(QiNiuEntity high) {
    this.high = high;
}
public QiNiuEntity getLow() {
    return low;
}
public void setLow(QiNiuEntity low) {
    this.low = low;
}
@Override
public String toString() {
    return "Qiniu [high=" + high + ", low=" + low + "]";
}
   
}
