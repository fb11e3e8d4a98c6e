/* Stand-in for React Native's ReleaseLevel (react-android cannot run on the JVM). */
package com.facebook.react.common

enum class ReleaseLevel { STABLE }
