#!/bin/sh
# The agent's deploy on Linux and macOS. The app sets the variables above this script (cli_url_<os>_<arch>,
# cli_sha256_..., jbr_url_..., jbr_name_..., jbr_sha256_..., cache_dir, cli_path, java_path,
# min_free_mb, forceful_deploy, cli_debug_port, cli_debug_suspend) and reads the markers it prints:
# ~OS, ~STATUS, ~DOWNLOAD FILE <url> <path> (answered on standard input), ~EXIT CODE <code>.
# The runtime is java_path, else a java 17 or later on the PATH (the agent is built for 17), else the
# downloaded one. The agent it starts then serves the app over the same input and output.

stop() {
  echo "~EXIT CODE $1"
  exit "$1"
}

fetch() {
  echo "~DOWNLOAD FILE $1 $2"
  while IFS= read -r answer
  do
    [ "$answer" = "~END DOWNLOAD FILE $1" ] && break
  done
  IFS= read -r answer
}

sha() {
  if command -v sha256sum >/dev/null 2>&1
  then
    sha256sum "$1" | cut -d " " -f 1
  else
    shasum -a 256 "$1" | cut -d " " -f 1
  fi
}

case "$(uname -s)" in
  Linux) os=Linux ;;
  Darwin) os=Darwin ;;
  *) stop 87 ;;
esac
case "$(uname -m)" in
  x86_64|amd64) arch=x86_64 ;;
  aarch64|arm64) arch=arm64 ;;
  *) stop 87 ;;
esac
if [ "$os" = Linux ] && [ "$arch" = arm64 ]
then
  arch=aarch64
fi
echo "~OS $os"

suffix="${os}_$arch"
eval "cli_url=\${cli_url_$suffix:-}"
eval "cli_sha256=\${cli_sha256_$suffix:-}"
eval "jbr_url=\${jbr_url_$suffix:-}"
eval "jbr_name=\${jbr_name_$suffix:-}"
eval "jbr_sha256=\${jbr_sha256_$suffix:-}"

command -v tar >/dev/null 2>&1 || stop 89
[ -n "$cache_dir" ] || cache_dir="$HOME/.cache/JetBrains/ToolboxAgent"
mkdir -p "$cache_dir" || stop 82
free_mb=$(df -Pm "$cache_dir" | awk 'NR == 2 { print $4 }')
[ "${free_mb:-0}" -ge "${min_free_mb:-0}" ] || stop 82

if [ -z "$cli_path" ]
then
  [ -n "$cli_url" ] || stop 90
  cli_path="$cache_dir/agent-$cli_sha256"
  if [ "$forceful_deploy" = true ]
  then
    rm -rf "$cli_path"
  fi
  if [ ! -f "$cli_path/.complete" ]
  then
    echo "~STATUS Uploading the agent"
    archive="$cache_dir/agent-$cli_sha256.tar.gz"
    fetch "$cli_url" "$archive"
    [ "$(sha "$archive")" = "$cli_sha256" ] || stop 83
    rm -rf "$cli_path"
    mkdir -p "$cli_path/lib"
    # A runnable jar (a local snapshot, which dev containers start with java -jar) goes to lib/ as it is.
    if [ "$(head -c 2 "$archive")" = PK ]
    then
      mv "$archive" "$cli_path/lib/agent.jar"
    else
      tar -xzf "$archive" -C "$cli_path" || stop 88
    fi
    rm -f "$archive"
    touch "$cli_path/.complete"
  fi
fi

java_major() {
  "$1" -XshowSettings:properties -version 2>&1 | awk -F "= " '/^ *java\.specification\.version/ { split($2, v, "."); print (v[1] == "1" ? v[2] : v[1]) }'
}

if [ -z "$java_path" ]
then
  found="$(command -v java)"
  if [ -n "$found" ] && [ "$(java_major "$found")" -ge 17 ] 2>/dev/null
  then
    java_path="$found"
  fi
fi
if [ -z "$java_path" ] && [ -n "$jbr_url" ]
then
  jbr_dir="$cache_dir/$jbr_name"
  if [ ! -f "$jbr_dir/.complete" ]
  then
    echo "~STATUS Uploading the runtime"
    archive="$cache_dir/$jbr_name.tar.gz"
    fetch "$jbr_url" "$archive"
    [ "$(sha "$archive")" = "$jbr_sha256" ] || stop 83
    rm -rf "$jbr_dir"
    tar -xzf "$archive" -C "$cache_dir" || stop 88
    rm -f "$archive"
    touch "$jbr_dir/.complete"
  fi
  java_path="$jbr_dir/bin/java"
  if [ -x "$jbr_dir/Contents/Home/bin/java" ]
  then
    java_path="$jbr_dir/Contents/Home/bin/java"
  fi
fi
[ -n "$java_path" ] && [ -x "$java_path" ] || stop 86

debug=""
if [ -n "$cli_debug_port" ]
then
  debug="-agentlib:jdwp=transport=dt_socket,server=y,suspend=${cli_debug_suspend:-n},address=$cli_debug_port"
fi
echo "~STATUS Starting the agent"
TB_JAVA_PATH="$java_path"
TB_CLI_PATH="$cli_path"
export TB_JAVA_PATH TB_CLI_PATH
exec "$java_path" $debug -Dfile.encoding=UTF-8 -cp "$cli_path/lib/*" com.jetbrains.toolbox.entry.ToolboxAgentEntry --disable-stdio-logging
stop 84
