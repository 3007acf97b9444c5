/*
 * MenuController pairs SUCCESS with code "0" and FAILED with code "-1".
 */
package kr.soltadex.starter.model;

/**
 * 接口处理结果状态
 */
public enum Status {
    SUCCESS,
    FAILED
}
