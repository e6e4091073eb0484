#!/bin/bash
# Unpacks each AAR in $1 into $2/<name>/, puts its classes into $3, and rewrites its res/ for aapt v1.
set -e
src="$1"; out="$2"; classes="$3"
mkdir -p "$out" "$classes"
[ -d "$src" ] || exit 0
for aar in "$src"/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); dir="$out/$name"
  if [ -f "$dir/.done" ] && [ "$dir/.done" -nt "$aar" ]; then continue; fi
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$classes" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$classes" 2>/dev/null || true
  for j in "$dir"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$classes" 2>/dev/null || true; done
  if [ -d "$dir/res" ]; then
    rm -rf "$dir"/res/*-v3[0-9]* "$dir"/res/*-v3[0-9]-*
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  fi
  touch "$dir/.done"
done
