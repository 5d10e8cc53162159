/*
 * Fixed values for the game being installed: display name, bundle address, package name, base
 * entry name, version code and download size.
 */
package com.elmerel.setup;

final class Config {
  static final String GAME_NAME = "MU Immortal";
  static final String GAME_URL =
    "https://downloads.example/game-files/releases/download/mu-immortal-1.1.165/MU-Immortal-1.1.165-PlayStore.apks";
  static final String GAME_PACKAGE = "com.tszz.gpen";
  static final String BASE_APK = "base.apk";
  static final long GAME_CODE = 76;
  static final long GAME_BYTES = 1_494_622_536L;
}
