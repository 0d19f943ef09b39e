/*
 * Keeps one eagerly created shared instance whose public main field holds a MainActivity
 * reference.
 */
package com.dx.jxc;

public class StaticClass {

    /**
     * Created when the class is loaded, so the constructor's message prints once, before the first
     * getInstance returns.
     */
    private static StaticClass singleton = new StaticClass();

    private StaticClass(){
        System.out.println("对象己产生");
    }
    // get the only object available
    public static StaticClass getInstance(){
        return singleton;
    }
    public MainActivity main = null;
}
