#!/usr/bin/env bash
set -euo pipefail
root=$PWD
cordova="$root/node_modules/.bin/cordova --no-telemetry"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
cd "$tmp"
$cordova create app
cd app
$cordova platform add android@9.1.0
$cordova plugin add "$root"
cd platforms/android/app/src/main
grep -q '"com.norrovex.cordova.plugin.norrovexVPN.NorrovexVPN"' res/xml/config.xml
grep -q 'NorrovexVPNService" android:permission="android.permission.BIND_VPN_SERVICE"' AndroidManifest.xml
ls java/com/norrovex/cordova/plugin/norrovexVPN/NorrovexVPN{,Service}.java
