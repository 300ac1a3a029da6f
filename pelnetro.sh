#!/bin/sh
# Starts PelneTro from the built bundles (build first: mvn -B package -DskipTests).
# On a desktop: ./pelnetro.sh   Without a display: xvfb-run -a -s "-screen 0 1280x1024x24" ./pelnetro.sh
# The program's settings and workspace live in ~/.pelneTro.
# PELNETRO_BUNDLES: bundle folders (default 002_rcp/target/bundles); PELNETRO_VMARGS: JVM options;
# arguments go to the launcher (e.g. -application <id>).
here=$(cd "$(dirname "$0")" && pwd)
bundles=${PELNETRO_BUNDLES:-$here/002_rcp/target/bundles}
app=$HOME/.pelneTro
mkdir -p "$app/configuration" || exit 1

list= osgi= launcher=
for dir in $bundles; do
	for jar in "$dir"/*.jar; do
		case $(basename "$jar") in
		org.eclipse.osgi-*) osgi=$jar; continue ;;
		org.eclipse.equinox.launcher-*) launcher=$jar; continue ;;
		org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) start=@2:start ;;
		org.eclipse.core.runtime-*) start=@start ;;
		*) start= ;;
		esac
		list="$list${list:+,}reference:file:$jar$start"
	done
done
if [ -z "$launcher" ] || [ -z "$osgi" ]; then
	echo "No bundles in $bundles: build first (mvn -B package -DskipTests)" >&2
	exit 1
fi

cat > "$app/configuration/config.ini" <<END
osgi.bundles=$list
osgi.bundles.defaultStartLevel=4
eclipse.application=org.pelnetro.rcp.application
osgi.instance.area=file:$app
osgi.user.area=file:$app
osgi.clean=true
END

# headless AWT: the SVG icon support loads AWT, whose X11 toolkit would read GTK's display connection
# exit code 23: the workbench asks for a restart
while :; do
	"${JAVA_HOME:+$JAVA_HOME/bin/}java" $PELNETRO_VMARGS -Djava.awt.headless=true -Duser.home="$HOME" -Dosgi.framework="file:$osgi" \
		-jar "$launcher" -configuration "file:$app/configuration/" -clearPersistedState "$@"
	rc=$?
	[ $rc -eq 23 ] || exit $rc
done
