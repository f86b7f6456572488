package com.altevo.easycoder;

/**
 * One lesson of a module, as parsed from the level data asset by LevelManager.parseData.
 * The fields are written directly by the parser and read by the syllabus and lesson menu.
 */
public class Lesson {
    String title;
    String description;
    int id;
    boolean completed;
    // video, program, activity, activity2, document or project
    String type;
    // Name of the content file (video, program, activity, document or project) on the backend.
    String content;
    // Free tokens such as bonus, certificate, landscape or 2orientations; empty when none.
    String metadata;
}
