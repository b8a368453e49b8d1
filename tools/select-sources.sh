#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (see pom.xml): mirrors SRC into DEST less the paths
# named in UNBUILT (pom.xml's <unbuilt>, relative to SRC), so only the built part is compiled.
# Unchanged files keep their timestamps. usage: select-sources.sh SRC DEST "UNBUILT"
set -euo pipefail
SRC=$1 DEST=$2 UNBUILT=${3:-}
prune=()
for p in $UNBUILT; do prune+=(-path "./$p" -prune -o); done
want=$(cd "$SRC" && find . "${prune[@]}" -type f -print | sort)
mkdir -p "$DEST"
(cd "$DEST" && find . -type f | sort) | comm -13 <(echo "$want") - | (cd "$DEST" && xargs -r rm -f)
while read -r f; do
  [ -n "$f" ] || continue
  if ! cmp -s "$SRC/$f" "$DEST/$f"; then mkdir -p "$(dirname "$DEST/$f")"; cp -p "$SRC/$f" "$DEST/$f"; fi
done <<<"$want"
