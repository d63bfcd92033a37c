#!/usr/bin/env bash
# Run by exec-maven-plugin in the generate-sources phase (see pom.xml), after
# maven-dependency-plugin:copy-dependencies has copied every AAR dependency (initialize phase) to
#   $ANDROID_DIR/aar-files/main/<group path>/<artifactId>/<version>/*.aar   (compile/runtime AARs)
#   $ANDROID_DIR/aar-files/test/<group path>/<artifactId>/<version>/*.aar   (test-only AARs, e.g. androidx.test:monitor)
# It
#   0. unzips each AAR to $ANDROID_DIR/aars/{main,test}/<group path>/<artifactId>/<version>/;
#   1. unzips each AAR's classes.jar (and libs/*.jar) into target/classes (test AARs: target/test-classes),
#      which puts them on javac's and Surefire's class paths;
#   2. runs aapt (v1, Debian package "aapt") over the app's res/ plus every AAR's res/, linked against
#      Debian's framework-res.apk, writing R.java for the app package, the extra app packages and every
#      library package that has resources (same ids everywhere), and the binary resource apk that
#      Robolectric loads (android_resource_apk in com/android/tools/test_config.properties).
set -euo pipefail

: "${AAPT:=aapt}"
: "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"
: "${ANDROID_DIR:?}" "${MANIFEST:?}" "${APP_RES:?}" "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}" "${GEN_DIR:?}"
: "${APP_ASSETS:=}"
: "${EXTRA_APP_PACKAGES:=}"
# Resource priority among libraries (aapt v1: the first -S wins); artifactIds listed here come first, in this order.
: "${AAR_RES_ORDER:=design recyclerview-v7 appcompat-v7}"

if ! command -v "$AAPT" >/dev/null 2>&1; then
  echo "android-prep: '$AAPT' not found; install Debian's packages: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
if [ ! -f "$FRAMEWORK_RES" ]; then
  echo "android-prep: $FRAMEWORK_RES missing; apt-get install -y android-framework-res" >&2
  exit 1
fi

# --- 0. unzip the AARs -------------------------------------------------------------------------
unzip_aars() { # kind
  local from="$ANDROID_DIR/aar-files/$1" to="$ANDROID_DIR/aars/$1" aar rel
  rm -rf "$to"
  [ -d "$from" ] || return 0
  while IFS= read -r aar; do
    rel=${aar#"$from"/}
    mkdir -p "$to/$(dirname "$rel")"
    unzip -q -o "$aar" -d "$to/$(dirname "$rel")"
  done < <(find "$from" -name '*.aar' -type f | sort)
}
unzip_aars main
unzip_aars test

# --- 1. AAR classes onto the class paths --------------------------------------------------------
extract_jar() { # jar dest
  local rc=0 out
  out=$(unzip -q -o "$1" -d "$2" -x 'META-INF/*' 2>&1) || rc=$?
  # 11 = "nothing matched" (an AAR whose classes.jar holds only META-INF, e.g. support-v4 28)
  if [ "$rc" -ne 0 ] && [ "$rc" -ne 11 ]; then
    echo "$out" >&2
    echo "android-prep: unzip $1 failed ($rc)" >&2
    exit "$rc"
  fi
}
extract_all() { # aar-root dest
  [ -d "$1" ] || return 0
  mkdir -p "$2"
  local jar
  while IFS= read -r jar; do
    extract_jar "$jar" "$2"
  done < <(find "$1" \( -name classes.jar -o -path '*/libs/*.jar' \) -type f | sort)
}
extract_all "$ANDROID_DIR/aars/main" "$CLASSES_DIR"
extract_all "$ANDROID_DIR/aars/test" "$TEST_CLASSES_DIR"

# --- 2. aapt: R.java + resources.ap_ ------------------------------------------------------------
manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

app_package=$(manifest_package "$MANIFEST")
declare -a prio_dirs=() other_dirs=()
while IFS= read -r m; do
  dir=$(dirname "$m")
  artifact=$(basename "$(dirname "$dir")")   # .../<artifactId>/<version>/AndroidManifest.xml
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    placed=0
    for a in $AAR_RES_ORDER; do
      if [ "$a" = "$artifact" ]; then placed=1; fi
    done
    if [ "$placed" = 1 ]; then prio_dirs+=("$artifact=$dir"); else other_dirs+=("$dir"); fi
  fi
done < <(find "$ANDROID_DIR/aars/main" -name AndroidManifest.xml -type f 2>/dev/null | sort)

declare -a lib_dirs=()
for a in $AAR_RES_ORDER; do
  for entry in "${prio_dirs[@]+"${prio_dirs[@]}"}"; do
    if [ "${entry%%=*}" = "$a" ]; then lib_dirs+=("${entry#*=}"); fi
  done
done
lib_dirs+=("${other_dirs[@]+"${other_dirs[@]}"}")

declare -a res_args=(-S "$APP_RES")
packages="$EXTRA_APP_PACKAGES"
for dir in "${lib_dirs[@]+"${lib_dirs[@]}"}"; do
  res_args+=(-S "$dir/res")
done
# an R class for every library package whose code refers to resources (non-empty R.txt)
while IFS= read -r m; do
  dir=$(dirname "$m")
  if [ -s "$dir/R.txt" ]; then
    pkg=$(manifest_package "$m")
    case ":$packages:" in
      *":$pkg:"*) ;;                                   # already listed
      *) if [ -n "$pkg" ] && [ "$pkg" != "$app_package" ]; then packages="${packages:+$packages:}$pkg"; fi ;;
    esac
  fi
done < <(find "$ANDROID_DIR/aars/main" -name AndroidManifest.xml -type f 2>/dev/null | sort)

declare -a asset_args=()
if [ -n "$APP_ASSETS" ] && [ -d "$APP_ASSETS" ]; then asset_args=(-A "$APP_ASSETS"); fi
while IFS= read -r m; do                      # assets shipped inside AARs (aapt v1 takes several -A)
  dir=$(dirname "$m")
  if [ -d "$dir/assets" ]; then asset_args+=(-A "$dir/assets"); fi
done < <(find "$ANDROID_DIR/aars/main" -name AndroidManifest.xml -type f 2>/dev/null | sort)

rm -rf "$GEN_DIR"
mkdir -p "$GEN_DIR" "$ANDROID_DIR"
cmd=("$AAPT" package -f -m --auto-add-overlay --no-crunch
  -M "$MANIFEST"
  -I "$FRAMEWORK_RES"
  "${res_args[@]}"
  "${asset_args[@]+"${asset_args[@]}"}"
  -J "$GEN_DIR"
  -F "$ANDROID_DIR/resources.ap_")
if [ -n "$packages" ]; then cmd+=(--extra-packages "$packages"); fi
if [ "${ANDROID_PREP_VERBOSE:-0}" = 1 ]; then echo "android-prep: ${cmd[*]}" >&2; fi
if ! "${cmd[@]}"; then
  echo "android-prep: aapt failed: ${cmd[*]}" >&2
  exit 1
fi
echo "android-prep: R.java for $app_package${packages:+:$packages} and $ANDROID_DIR/resources.ap_ written"
