package com.velrilia.parse;

/**
 * 解析单个课程的代表类
 * 
 */
public class ParseCourseView {
}
