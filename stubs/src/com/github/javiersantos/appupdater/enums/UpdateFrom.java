// Stand-in for the AppUpdater library (com.github.javiersantos:AppUpdater), which no registry
// here serves: only the source this project uses.
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
    JSON
}
