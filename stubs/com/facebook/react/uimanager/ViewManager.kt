// Stand-in for React Native's view managers, of which this project has none.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
