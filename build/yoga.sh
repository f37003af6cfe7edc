#!/usr/bin/env bash
# Build step: React Native's layout engine (Yoga) is a native library that the react-android AAR
# ships only for Android. Builds it for this machine from the react-native npm package's sources.
set -euo pipefail
out=$1
[ -f "$out/libyoga.so" ] && exit 0
work=$(mktemp -d)
(cd "$work" && npm pack --silent react-native@0.74.5 >/dev/null && tar xzf react-native-0.74.5.tgz \
  package/ReactCommon/yoga/yoga package/ReactAndroid/src/main/jni/first-party/yogajni/jni)
src=$work/package
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
g++ -std=c++20 -O2 -shared -fPIC -include cstdint -I "$src/ReactCommon/yoga" \
  -I "$jdk/include" -I "$jdk/include/linux" \
  $(find "$src/ReactCommon/yoga/yoga" "$src/ReactAndroid/src/main/jni/first-party/yogajni/jni" -name '*.cpp') \
  -o "$out/libyoga.so"
rm -rf "$work"
