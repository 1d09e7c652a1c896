package com.velrilia.entity;

/**
 * 课程提示事件：EventsEntity 的 notice 列表项。No caller reads its fields; the player parses
 * events through data.event.NoticeEvent instead.
 */
public class NoticeEntity {
}
