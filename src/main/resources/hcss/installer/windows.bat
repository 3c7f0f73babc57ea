@echo off
rem Private launch script, written by the installer: starts the launcher beside it.
rem Arguments: TITLE CLASS [ARGUMENTS]
"${java.home}\bin\java" ${java.extra} -cp "%~dp0launcher.jar" hcss.Launcher %*
