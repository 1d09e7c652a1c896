/*
 * Holds four prompt flags from the home login response, nested as the flowFlags field of
 * DataEntity: promptWeight, promptGender, promptYear and noIntent. Each is an unparsed string with
 * a plain getter and setter.
 */
package com.velrilia.entity;

/**
 * logindata<就是首页login接口> Entity
 */
public class FlowFlags {
    private String promptWeight;
    private String promptGender;
    private String promptYear;
    private String noIntent;

    public String getNoIntent() {
        return noIntent;
    }

    public void setNoIntent(String noIntent) {
        this.noIntent = noIntent;
    }

    public String getPromptGender() {
        return promptGender;
    }

    public void setPromptGender(String promptGender) {
        this.promptGender = promptGender;
    }

    public String getPromptWeight() {
        return promptWeight;
    }

    public void setPromptWeight(String promptWeight) {
        this.promptWeight = promptWeight;
    }

    public String getPromptYear() {
        return promptYear;
    }

    public void setPromptYear(String promptYear) {
        this.promptYear = promptYear;
    }

    @Override
    public String toString() {
        // Prints all four flags in one line.
        return "FlowFlags [noIntent=" + noIntent + ", promptGender=" + promptGender + ", promptWeight=" + promptWeight
                + ", promptYear=" + promptYear + "]";
    }

}
