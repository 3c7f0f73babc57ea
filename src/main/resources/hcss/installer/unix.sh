#!/bin/sh
# Private launch script, written by the installer: starts the launcher beside it.
# Arguments: TITLE CLASS [ARGUMENTS]
appdir=`dirname "$0"`
exec "${java.home}/bin/java" ${java.extra} -cp "${appdir}/launcher.jar" hcss.Launcher "$@"
