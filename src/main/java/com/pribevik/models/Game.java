/*
 * Plain holder for one game's fields, all set to empty strings so a new instance has no nulls.
 */
package com.pribevik.models;

public class Game {
    public String id;
    public String type;
    public String name;
    public String thumb;
    public String url;
    public String score;

    public Game() {
        id = "";
        type = "";
        name = "";
        thumb = "";
        url = "";
        score = "";
    }
}
