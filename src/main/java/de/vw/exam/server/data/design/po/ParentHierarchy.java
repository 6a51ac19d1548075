package de.vw.exam.server.data.design.po;

/**
 * The caller's view of the parent hierarchy; handed in and passed on to the model API.
 */
public class ParentHierarchy {
}
